import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Drives the one ComportCommander window of the test JVM as a user does: the script is named in
 * the field, ports are picked in the lists by their text after a refresh, Reset & Run is pressed.
 */
class Harness {

    static ComportCommander frame;
    static File dir;

    static void edt( Runnable r ) {
        try { SwingUtilities.invokeAndWait( r ); }
        catch( Exception e ) { throw new RuntimeException( e ); }
    }

    static synchronized void open() throws IOException {
        if( frame != null ) return;
        dir = Files.createTempDirectory( new File( "target" ).toPath(), "scripts" ).toFile();
        edt( () -> frame = new ComportCommander() );
    }

    static File file( String name, String script ) throws IOException {
        open();
        File f = new File( dir, name );
        Files.write( f.toPath(), script.getBytes( StandardCharsets.ISO_8859_1 ) );
        return f;
    }

    // refresh, clear, bind ports A, B, ... to the named devices, put field text in, press Run
    static void start_run( String field, String... ports ) throws IOException {
        open();
        edt( () -> {
            ComportCommander.refresh_button.doClick();
            ComportCommander.clear_button.doClick();
            for( int p=0; p<ports.length; p++ ) {
                JComboBox<?> list = ComportCommander.port_combobox[p];
                for( int i=1; i<list.getItemCount(); i++ ) {
                    if( list.getItemAt(i).toString().startsWith( " ["+ports[p]+"]" ) ) list.setSelectedIndex( i );
                }
                assertTrue( list.getSelectedIndex() > 0, ports[p]+" not listed: run under stubs/serial-ports" );
            }
            ComportCommander.script_file_field.setText( field );
            ComportCommander.run_button.doClick();
        } );
    }

    // waits for the run thread to end, returns the display
    static String finish() throws InterruptedException {
        if( ComportCommander.run_thread != null ) {
            ComportCommander.run_thread.join( 60000 );
            assertFalse( ComportCommander.run_thread.isAlive(), "run did not end" );
        }
        return shown();
    }

    // writes the script to test.scr and starts it as a user would
    static void start_script( String script, String... ports ) throws IOException {
        start_run( " "+file( "test.scr", script ).getPath(), ports );
    }

    static String run( String script, String... ports ) throws Exception {
        start_script( script, ports );
        return finish();
    }

    static String shown() {
        String s[] = new String[1];
        edt( () -> s[0] = ComportCommander.show_area.getText() );
        return s[0];
    }

    static void wait_for( BooleanSupplier b ) throws InterruptedException {
        for( int i=0; i<300 && ! b.getAsBoolean(); i++ ) Thread.sleep( 50 );
        assertTrue( b.getAsBoolean(), "waited 15 s in vain" );
    }
}
