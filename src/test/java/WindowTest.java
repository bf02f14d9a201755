/*
 * Drives the window's buttons, lists, checkbox and file chooser on the event thread through
 * Harness. It checks the status label, splash text, port lists, display and output file. The tests
 * share the one frame of this JVM, and each leaves it idle with output to file off. Exit and
 * window close end the JVM, so main replays them in a child JVM. The test passes only if each
 * child exits with 0 within 15 seconds.
 */
import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The window's jobs G1-G9, driven through the one ComportCommander frame as a user drives it.
 */
class WindowTest {

    /**
     * Opens port A and then loops on 100 ms delays, so it runs until Stop is pressed.
     */
    final String loop_forever = "port A 9600 0\nlabel top\ndelaym 100\ngoto top\n";

    static String status() {
        // The label text is trimmed of its padding before comparison.
        return ComportCommander.status_label.getText().trim();
    }

    @Test
    void start_shows_splash_lists_and_idle() throws Exception {
        Harness.open();
        // n is the number of detected ports; each list holds " None " followed by one entry per
        // port, hence n+1 items.
        int n = ComportCommander.ports_avail.length;
        javax.swing.text.Document d = ComportCommander.splash_pane.getDocument();
        String splash = d.getText( 0, d.getLength() );
        assertTrue( splash.contains( "Version 1.00" ) );
        assertTrue( splash.contains( "JRE from "+System.getProperty("java.vendor")+" version "+System.getProperty("java.version") ) );
        assertTrue( splash.contains( "Comport Commander detected "+n+" comports" ) );
        assertTrue( splash.matches( "(?s).*Packed frame size \\d+x\\d+.*" ) );
        assertEquals( 8, ComportCommander.port_combobox.length );
        for( int p=0; p<8; p++ ) {
            assertEquals( " None ", ComportCommander.port_combobox[p].getItemAt(0) );
            assertEquals( n+1, ComportCommander.port_combobox[p].getItemCount() );
        }
        assertTrue( Harness.frame.isVisible() );
        assertEquals( "Idle", status() );
    }

    @Test
    void browse_puts_chosen_path_in_field() throws Exception {
        File f = Harness.file( "browsed.scr", "beep\n" );
        // invokeLater rather than Harness.edt: the chooser dialog is modal, so doClick blocks the
        // event thread until it closes, and the test must find it by polling instead.
        SwingUtilities.invokeLater( () -> ComportCommander.script_file_button.doClick() );
        JFileChooser fc[] = new JFileChooser[1];
        Harness.wait_for( () -> {
            // Looks for a showing dialog whose content pane starts with a JFileChooser.
            for( Window w : Window.getWindows() ) {
                if( w.isShowing() && w instanceof JDialog ) {
                    Component c = ((JDialog)w).getContentPane().getComponent(0);
                    if( c instanceof JFileChooser ) fc[0] = (JFileChooser)c;
                }
            }
            return fc[0] != null;
        } );
        assertEquals( "Select Script File", fc[0].getDialogTitle() );
        // Approving the choice ends the modal dialog; the field then holds the path after one
        // leading space, as start_run also writes it.
        Harness.edt( () -> { fc[0].setSelectedFile( f ); fc[0].approveSelection(); } );
        Harness.wait_for( () -> ComportCommander.script_file_field.getText().equals( " "+f.getPath() ) );
    }

    @Test
    void refresh_rescans_and_resets_lists() throws Exception {
        Harness.open();
        Harness.edt( () -> {
            ComportCommander.clear_button.doClick();
            // List 3 is moved off None first so the check after refresh proves it was reset to
            // index 0.
            ComportCommander.port_combobox[3].setSelectedIndex( 1 );
            ComportCommander.refresh_button.doClick();
        } );
        int n = ComportCommander.ports_avail.length;
        assertTrue( Harness.shown().contains( " Comport Commander detected "+n+" comports" ) );
        for( int p=0; p<8; p++ ) {
            assertEquals( 0, ComportCommander.port_combobox[p].getSelectedIndex() );
            assertEquals( n+1, ComportCommander.port_combobox[p].getItemCount() );
        }
    }

    @Test
    void clear_empties_display() throws Exception {
        Harness.run( "beep\n" );
        Harness.edt( () -> ComportCommander.clear_button.doClick() );
        assertEquals( "", Harness.shown() );
    }

    @Test
    void run_refuses_placeholder_missing_file_and_shared_port() throws Exception {
        // finish returns at once when run_thread is null or has already ended; the status must
        // stay Idle.
        Harness.start_run( ComportCommander.NO_FILE_YET );
        assertTrue( Harness.finish().contains( "Use browse button to select script file !" ) );
        assertEquals( "Idle", status() );

        Harness.start_run( " "+new File( Harness.dir, "none.scr" ).getPath() );
        assertTrue( Harness.finish().contains( "Script file does not exist !" ) );

        // Binding A and B to the same device is refused before the script loads, so "Loading"
        // never appears.
        String s = Harness.run( "beep\n", "ttyS80", "ttyS80" );
        assertTrue( s.contains( "Port A and Port B use same hardware !" ) );
        assertFalse( s.contains( "Loading" ) );
    }

    @Test
    void output_file_gets_header_ports_and_stamped_lines() throws Exception {
        String script = "show string one\nshow only\nset A 1\nshow string two\n";
        Harness.open();
        // The checkbox is set on the event thread and cleared in finally so later tests write no
        // output file.
        Harness.edt( () -> ComportCommander.output_file_checkbox.setSelected( true ) );
        try {
            // Two runs of test.scr go to the same test.out, which must then hold two headers.
            Harness.run( script, "ttyS80" );
            Harness.run( script, "ttyS80" );
            // An upper-case script name gives an upper-case UPPER.OUT.
            Harness.start_run( " "+Harness.file( "UPPER.SCR", "beep\n" ).getPath() );
            Harness.finish();
        } finally {
            Harness.edt( () -> ComportCommander.output_file_checkbox.setSelected( false ) );
        }
        String out = new String( Files.readAllBytes( new File( Harness.dir, "test.out" ).toPath() ), StandardCharsets.ISO_8859_1 );
        assertEquals( 2, out.split( "Script input filename = " ).length - 1 );
        assertTrue( out.contains( "Comport A assigned to = [ttyS80] PTY Device\r\n" ) );
        // File lines end in CR LF and begin with a date and time stamp; after show only the set
        // line is not written while the Buf line of the next show is.
        assertTrue( out.matches( "(?s).*\r\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d Line 1 - show string one - ok.*" ) );
        assertTrue( out.contains( "Buf=two" ) );
        assertFalse( out.contains( "set A 1" ) );
        assertTrue( new File( Harness.dir, "UPPER.OUT" ).isFile() );
    }

    @Test
    void pause_holds_run_until_continue_unless_ignored() throws Exception {
        // pause ignore holds off the Pause button during delaym 1000; the status turns to Pausing
        // at once and to Paused only after pause allow, before beep runs.
        Harness.start_script( "pause ignore\ndelaym 1000\npause allow\nbeep\n" );
        Harness.wait_for( () -> Harness.shown().contains( "delaym 1000" ) );
        Harness.edt( () -> ComportCommander.pause_button.doClick() );
        assertEquals( "Pausing", status() );
        Harness.wait_for( () -> status().equals( "Paused" ) );
        String s = Harness.shown();
        assertTrue( s.indexOf( "User pressed Pause button" ) > s.indexOf( "pause allow - ok" ) );
        assertFalse( s.contains( "beep" ) );
        assertTrue( ComportCommander.continue_button.isEnabled() );
        Harness.edt( () -> ComportCommander.continue_button.doClick() );
        s = Harness.finish();
        assertTrue( s.contains( "User pressed Continue button" ) );
        assertTrue( s.contains( "beep - ok" ) );
    }

    @Test
    void stop_ends_run_and_closes_ports() throws Exception {
        Harness.start_script( loop_forever, "ttyS80" );
        Harness.wait_for( () -> Harness.shown().contains( "goto top" ) );
        assertEquals( "Running", status() );
        // Exit is disabled while a run is going.
        assertFalse( ComportCommander.exit_button.isEnabled() );
        Harness.edt( () -> ComportCommander.stop_button.doClick() );
        String s = Harness.finish();
        assertTrue( s.contains( "User pressed Stop button" ) );
        assertTrue( s.contains( "Closing comport A" ) );
        assertEquals( "Idle", status() );
        // After Stop every detected port must be closed.
        for( int a=0; a<ComportCommander.ports_avail.length; a++ ) assertFalse( ComportCommander.ports_avail[a].isOpen() );
    }

    // run in a child JVM: "exit" presses Exit when idle, "close" closes the window during a run
    public static void main( String args[] ) throws Exception {
        // "exit" clicks Exit while idle; any other argument runs an endless script and sends
        // WINDOW_CLOSING during it.
        if( args[0].equals( "exit" ) ) {
            Harness.open();
            Harness.edt( () -> ComportCommander.exit_button.doClick() );
        } else {
            Harness.start_script( "label top\ndelaym 100\ngoto top\n" );
            Harness.wait_for( () -> status().equals( "Running" ) );
            // The hook prints the display as the JVM ends, so the parent can read it from the log.
            Runtime.getRuntime().addShutdownHook( new Thread( () -> System.out.print( ComportCommander.show_area.getText() ) ) );
            Harness.edt( () -> Harness.frame.dispatchEvent( new WindowEvent( Harness.frame, WindowEvent.WINDOW_CLOSING ) ) );
        }
        // If the program has not ended the JVM within 20 s, exit code 3 fails the parent; the
        // parent waits only 15 s, so a hang already fails waitFor.
        Thread.sleep( 20000 );
        System.exit( 3 );
    }

    @Test
    void exit_when_idle_and_close_during_run_end_program() throws Exception {
        for( String how : new String[] { "exit", "close" } ) {
            ProcessBuilder pb = new ProcessBuilder( System.getProperty("java.home")+"/bin/java",
                                                    "-cp", System.getProperty("java.class.path"), "WindowTest", how );
            File log = new File( Harness.dir, how+".log" );
            // Output and errors both go to one log in the scripts directory.
            Process child = pb.redirectErrorStream( true ).redirectOutput( log ).start();
            assertTrue( child.waitFor( 15, TimeUnit.SECONDS ) );
            assertEquals( 0, child.exitValue() );
            if( how.equals( "close" ) ) {
                // Closing the window during a run must be reported as a press of Exit.
                assertTrue( new String( Files.readAllBytes( log.toPath() ) ).contains( "User pressed Exit button" ) );
            }
        }
    }
}
