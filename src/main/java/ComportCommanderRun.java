/*
 * Runs a serial-port test script on its own thread. run() reads the script file named in the
 * ComportCommander window, strips comments, splits each line into tokens and resolves labels, then
 * interprets one line per pass, sending, receiving, capturing and parsing bytes on up to eight
 * jSerialComm ports. Script variables, loop state, checksum definitions and the byte buffers are
 * fields shared between run() and helpers such as string2bin, parse, csum_calc and math, which
 * read the current line through line_item. Progress goes to the window's text area through showr
 * and showa, and to an output file opened for append if chosen. Every failure path calls punt or
 * punt_line, which closes files and ports, resets the shared status and sets thread_kill; the
 * caller must return right after. Pause, stop and exit requests arrive through
 * ComportCommander.status and are polled inside every wait loop.
 */
import com.fazecast.jSerialComm.SerialPort;

import java.awt.Toolkit;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.FormatterClosedException;
import java.util.IllegalFormatException;
import java.util.Random;
import java.util.zip.CRC32;

import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;

public class ComportCommanderRun extends Thread {

       final String wrong_num_args ="Wrong number of args on line ";
       final String   too_few_args  ="Too few args on line ";
       final String   bad_esc_seq   ="Bad escape sequence on line ";
       final String   compare_fail  ="Compare failed on line ";
       final String   bad_port_arg  ="Bad port arg on line ";
       final String   bad_fault_ctr ="Cannot use list/loop var as fault counter on line ";
       /**
        * Shown when a fault counter has been named and a failure is counted instead of stopping
        * the run.
        */
       final String   fault_trapped ="Fault trapped - proceeding";
       /**
        * Appended with showa to the echoed script line when a command succeeds.
        */
       final String   dash_ok       =" - ok";

       /**
        * Return codes shared by the helpers. ERROR from varval-style helpers means the failure was
        * already reported by punt_line; from port_to_num and the letter lookups it only means a
        * bad argument, so their callers report it. KILL is returned only by parse, after a pattern
        * syntax error has stopped the run.
        */
       static final int    OK       =       0;
       static final int    ERROR    =      -1;
       static final int    KILL     =      -2;

       static final int    EOF      =      -1;
       static final int    DIFFERENT=      -1;

       // standard return code from comparison functions
       static final int    SAME     =       0;

       /**
        * compare and the skip command combine results as these ints, so && is evaluated as the
        * bitwise & of two such values.
        */
       static final int    TRUE     =       1;
       static final int    FALSE    =       0;

       /**
        * Delays and timeouts given in seconds become ComportCommander.now ticks by multiplying by
        * this, e.g. 3 s is 15 ticks.
        */
       static final int    TPS      =       5;  // ticks per second
       /**
        * Script ports A-H map to indexes 0-7 of port, port_delay and port_echo.
        */
       static final int    PORTS    =       8;

       /**
        * Largest message, capture or keep length in bytes; capt, scan, parse's keep buffer and the
        * drain loops all cap their counts at this value.
        */
       static final int    BUFSIZ   =    1000;

       /**
        * Most tokens a script line may hold; the loader stops the run on longer lines. loop_item
        * rows have this width, and loop and list lines are held to at most 95 values within it.
        */
       static final int    MAX_ITEMS= 100;

       /**
        * Capacity of label_name and label_line; the loader stops the run when a script defines
        * more labels than this.
        */
       static final int    MAX_LABELS=10000;

       /**
        * Sentinel for "not configured": used for csum_alg entries, the fault counter, faultt_port,
        * comment_char while a comment line is parsed, and capt's ender settings.
        */
       static final int    UNSET    =   -9999;
       /**
        * Returned by varval_to_num after it has already punted, so callers only test for it and
        * return at once.
        */
       static final int    BAD_INT  = -2147483640;

       static final short crc16_map[] = {14137, 16669, 16247, 16880, 16669, 17302, 17724, 14137, 16669, 16247, 16247,
            13715, 16458, 14348, 14559, 17302, 17302, 23421, 24265, 24265, 16247, 21311, 24054, 23210, 25531, 22577,
            20889, 23421, 22999, 23632, 23421, 24054, 24476, 20889, 23421, 22999, 22999, 20467, 23210, 21100, 21311,
            24054, 17302, 23421, 24265, 24265, 16247, 21311, 24054, 23210, 25531, 22577, 11394, 10972, 11394, 11183,
            10550, 10550, 10972, 10761, 11183, 12027, 24054, 23421, 24265, 24265, 22999, 21311, 24054, 23210, 25531,
            22577, 20889, 23421, 22999, 23632, 23421, 24054, 24476, 20889, 23421, 22999, 22999, 20467, 23210, 21100,
            21311, 24054};

       static final short crc32_map[] = {2110, 6752, 16247, 25531, 6752, 23632, 24054, 23421, 21733, 24054, 20467, 22999,
            6752, 21944, 20467, 24265, 6752, 21100, 21311, 24476, 21311, 20889, 24476, 21311, 21100, 6752, 22155, 24476,
            24265, 6752, 25109, 21311, 22788, 20889, 23421, 22999, 21311, 6752, 24265, 20889, 24054, 21311, 21311,
            23210, 6752, 25109, 20467, 24265, 6752, 20889, 21944, 20467, 23210, 21733, 21311, 21100, 9706, 2110, 6752,
            17724, 21944, 21311, 6752, 23632, 24054, 23421, 21733, 24054, 20467, 22999, 6752, 22155, 24265, 6752, 20467,
            22788, 25109, 20467, 25531, 24265, 6752, 21522, 24054, 21311, 21311, 6752, 20467, 24476, 6752, 25109, 25109,
            25109, 9706, 20889, 23421, 22999, 23632, 23421, 24054, 24476, 20889, 23421, 22999, 22999, 20467, 23210,
            21100, 21311, 24054, 9706, 20889, 23421, 22999, 2110, 6752, 18357, 21944, 23421, 21311, 24898, 21311, 24054,
            6752, 20889, 21944, 20467, 23210, 21733, 21311, 21100, 6752, 22155, 24476, 6752, 22999, 20467, 25531, 6752,
            21944, 20467, 24898, 21311, 6752, 22155, 23210, 20889, 22788, 24687, 21100, 21311, 21100, 6752, 22999,
            20467, 22788, 22155, 20889, 22155, 23421, 24687, 24265, 6752, 20889, 23421, 21100, 21311, 9284, 2110, 6752,
            24265, 23421, 6752, 23632, 22788, 21311, 20467, 24265, 21311, 6752, 23210, 23421, 24476, 22155, 21522,
            25531, 6752, 22999, 21311, 6752, 8440, 24476, 21944, 21311, 6752, 24054, 21311, 20467, 22788, 6752, 20467,
            24687, 24476, 21944, 23421, 24054, 8651, 6752, 24265, 23421, 6752, 15403, 6752, 20889, 20467, 23210, 6752,
            21944, 20467, 24898, 21311, 6752, 24476, 21944, 21311, 2110, 6752, 20467, 22788, 24476, 21311, 24054, 21311,
            21100, 6752, 23632, 24054, 23421, 21733, 24054, 20467, 22999, 6752, 24054, 21311, 22999, 23421, 24898,
            21311, 21100, 6752, 21522, 24054, 23421, 22999, 6752, 25109, 21944, 21311, 24054, 21311, 6752, 25531, 23421,
            24687, 6752, 21733, 23421, 24476, 6752, 22155, 24476, 9706, 6752, 17724, 21944, 20467, 23210, 22577, 6752,
            25531, 23421, 24687, 9706, 2110, 6752, 17302, 23421, 24265, 24265, 6752, 16247, 21311, 24054, 23210, 25531,
            22577, 9284, 6752, 17935, 17513, 13715, 6752, 11394, 10972, 11394, 9495, 11183, 10550, 10550, 9495, 10972,
            10761, 11183, 12027, 9284, 6752, 24054, 23421, 24265, 24265, 13504, 20889, 23421, 22999, 23632, 23421,
            24054, 24476, 20889, 23421, 22999, 22999, 20467, 23210, 21100, 21311, 24054, 9706, 20889, 23421, 22999};

       /**
        * Byte values used when expanding and showing strings: the \r, \n and \s escapes produce
        * CR, LF and SPC, TAB is one of the blanks parse's \_ finds, and NUL fills the buffers at
        * start.
        */
       final byte NUL =  0;
       final byte TAB =  9;
       final byte LF  = 10;
       final byte CR  = 13;
       final byte SPC = 32;

       /**
        * States kept per variable in inuse. NOT means unset, so reading it is an error; SET is an
        * ordinary value; LIST and LOOP mean the variable is driving a list or loop and may not
        * start another one or serve as the fault counter.
        */
       final int INUSE_NOT = 0;
       final int INUSE_SET = 1;
       final int INUSE_LIST= 2;
       final int INUSE_LOOP= 3;

       /**
        * Values stored in csum_alg by the chksum command; any other number stored there becomes
        * the multiplier of csum_calc's nibble hash.
        */
       static final int CSUM_ALG_SUM   =   1;
       static final int CSUM_ALG_SUMC  =   2;
       static final int CSUM_ALG_SUMN  =   3;
       static final int CSUM_ALG_XOR   =   4;
       static final int CSUM_ALG_CRC32 =   5;
       /**
        * csum_put modes: INSERT makes room for the checksum text in the message, REPLACE
        * overwrites bytes already there without changing the length.
        */
       static final int CSUM_PUT_INSERT=   1;
       static final int CSUM_PUT_REPLACE=  2;
       /**
        * Negative csum_len codes meaning the checksum field in a received message is a run of
        * decimal or hex digits whose length captc finds by scanning; a positive csum_len is a
        * fixed field length.
        */
       static final int CSUM_LEN_DEC   =  -1;
       static final int CSUM_LEN_HEX   =  -2;

       // checksum data set up in "chksum" command interpreter, used in send, scan & capt
       int     csum_alg[]  = new int    [26];
       /**
        * Each of these arrays is indexed by checksum name A-Z as 0-25 and filled by one chksum
        * line per name; csum_alg stays UNSET until then, which sendc, recvc, scanc and captc test
        * before use.
        */
       int     csum_start[]= new int    [26];
       int     csum_end[]  = new int    [26];
       int     csum_xor[]  = new int    [26];
       int     csum_add[]  = new int    [26];
       int     csum_and[]  = new int    [26];
       /**
        * Java format string for the checksum text. csum_calc passes it the whole sum followed by
        * its four bytes, low first, so "%02X" gives the sum in hex and "%2$c" gives the low byte
        * as a raw char.
        */
       String  csum_fmt[]  = new String [26];
       int     csum_put[]  = new int    [26];
       /**
        * 1-based position from the start when positive; zero or negative counts back from the
        * message end, so 0 means right after the last byte.
        */
       int     csum_where[]= new int    [26];
       int     csum_len[]  = new int    [26];
       /**
        * Text of the most recent checksum from csum_calc. csum_place and captc's compare read it,
        * so csum_calc must run just before each of them.
        */
       String  csum_buf;

       // temporary buffers used to hold binary data
       byte  binary_buf[] = new byte [BUFSIZ+20];
       /**
        * binary_buf holds string2bin's expansion, i.e. the bytes to send or to expect; recv_buf
        * the raw received bytes; capt_buf the last capture with any checksum field removed;
        * keep_buf the bytes kept by parse; aux_buf scratch for single reads, sendl text and show
        * output. Each has 20 bytes beyond BUFSIZ.
        */
       byte  recv_buf[]   = new byte [BUFSIZ+20];
       byte  capt_buf[]   = new byte [BUFSIZ+20];
       byte  keep_buf[]   = new byte [BUFSIZ+20];
       byte  aux_buf[]    = new byte [BUFSIZ+20];

       // script commands
       RandomAccessFile  script_file;
       /**
        * Opened for append in run when the output checkbox is set; drop_output_file nulls it after
        * any write error, and the main loop then stops before the next line.
        */
       RandomAccessFile  output_file;
       /**
        * Copy of the checkbox taken at start, which lets the main loop tell a dropped output file
        * from one never requested.
        */
       boolean           output_file_enable;
       /**
        * Token arrays per script line indexed by line number. Index 0 holds an empty placeholder
        * and blank or comment-only lines hold empty arrays, so indexes always match the file's
        * line numbers.
        */
       ArrayList<String[]> script_array = new ArrayList<String[]>(100000);

       // jump target line# for call/goto lines
       ArrayList<Integer>  script_target = new ArrayList<Integer>(100000);

       /**
        * Shared zero-length token array for blank lines; the main loop skips any line whose array
        * has no tokens.
        */
       final String [] empty_line = new String [0];

       /**
        * Count of lines loaded; the run ends normally when line_number passes it.
        */
       int       line_numbers;

       // ports are 0-7 here, but A-H on GUI & in script
       SerialPort port[]      = new SerialPort [PORTS];
       /**
        * Milliseconds to wait before each send or sendc write on that port, set by the port
        * command; sendl and sendd do not use it.
        */
       int     port_delay[]   = new int  [PORTS];
       /**
        * When true, send, sendc, sendl and sendd wait for the port to return exactly the bytes
        * written and stop the run otherwise.
        */
       boolean port_echo[]    = new boolean [PORTS];

       // status values shared with ComportCommander
       final static int  STATUS_IDLE       =0;
       final static int  STATUS_PAUSING    =1;
       final static int  STATUS_PAUSED     =2;
       final static int  STATUS_CONTINUING =3;
       final static int  STATUS_LOADING    =4;
       final static int  STATUS_RUNNING    =5;
       final static int  STATUS_STOPPING   =6;
       /**
        * When punt swaps this state out of ComportCommander.status it calls System.exit, ending
        * the whole program.
        */
       final static int  STATUS_EXIT       =7;

       /**
        * Set only by punt. Every call that can punt is followed by a test of this flag so run
        * returns instead of going on with closed ports; it is static, so all instances share it,
        * and run clears it at start.
        */
       static boolean thread_kill = false;

       /**
        * Tokens of the line being loaded or executed. compare and math read it directly, so it
        * must hold the current line when they are called.
        */
       String  line_item[];
       int     line_items;
       int     line_number;
       /**
        * Number of valid bytes in capt_buf; also the value of the word capt in arguments and in
        * math.
        */
       int     capt_got;
       /**
        * Number of valid bytes in keep_buf; each parse resets it to 0 before matching.
        */
       int     keep_len;
       /**
        * show_only limits the output file to what show commands write while show_now is true;
        * pause_ignore makes check_for_pause do nothing; vars52 makes lower-case letters separate
        * variables instead of aliases of upper case.
        */
       boolean show_only, show_now, pause_ignore, vars52;
       /**
        * faultt is the index of the fault counter variable, or UNSET to stop on faults;
        * faultt_clear is the wait in seconds before draining the port after a trapped fault;
        * faultt_port is the port of the latest capt, drained when a parse fault is trapped.
        */
       int     faultt, faultt_clear, faultt_port;
       int     labels;

       /**
        * Source of rand and rand15 in math; seedn reseeds it and seedt replaces it.
        */
       Random rnd;

       /**
        * Reused by csum_calc for the crc32 algorithm and reset before each use.
        */
       CRC32 crc;

       /**
        * RPN stack for math with stack[0] on top; pushing drops the 26th entry and popping fills
        * the bottom with zero.
        */
       int stack[] = new int [26];
       /**
        * ret[0] is the most recent return line. A zero slot is empty because script lines start at
        * 1, so at most 26 calls can be nested.
        */
       int ret[]   = new int [26];  // return stack for calls

       // locations 0-25 are vars A-Z, 26-51 are vars a-z
       int     value[]      = new int  [52];
       int     inuse[]      = new int  [52];   // INUSE_* state
       /**
        * Per variable, the values of its list, or the start, last and step triplets of its loop,
        * in the order given on the loop or list line.
        */
       int     loop_item[][]= new int  [52] [MAX_ITEMS];
       /**
        * How many values were given on that line.
        */
       int     loop_items[] = new int  [52];
       /**
        * The line after the loop or list command, where listend and loopend jump back to.
        */
       int     loop_line[]  = new int  [52];
       /**
        * Index into loop_item of the current list value, or of the current triplet's start value.
        */
       int     loop_ptr[]   = new int  [52];

       /**
        * label_name[i] was defined on line label_line[i]; label_lookup returns i, not the line
        * number.
        */
       int     label_line[]    = new int  [MAX_LABELS];
       String  label_name[]    = new String [MAX_LABELS];

       /**
        * Only the random source and the CRC engine are made here; every other field is reset at
        * the start of run, so nothing from an earlier run carries over.
        */
       public ComportCommanderRun() {
          rnd = new Random();
          crc = new CRC32 ();
       }

       /**
        * Works in three phases. It resets all state and checks the ports chosen in the window,
        * loads the script into script_array while handling label and comment lines, then resolves
        * call and goto targets. The execute loop then dispatches on the lower-cased first token of
        * line_number's tokens; each branch either advances or sets line_number and continues, or
        * reports through punt or punt_line and returns, which ends the thread.
        */
       @Override
       public void run() {

          // data
          int  p=0, a=0, v=0, i=0, j=0, k=0, blen, alen, cnam=0;
          // sent counts send writes; got counts received bytes; slept counts lines since the last
          // sleep so the loop yields to other threads now and then.
          int  sent, got=0, slept;
          // timo holds a delay or timeout argument and then its deadline in ComportCommander.now
          // ticks.
          int  timo=0, then=0, selected;
          // arg1 to arg11 are the tokens after the command. They are not cleared between lines, so
          // a shorter line leaves earlier values in the higher ones, and each command checks
          // line_items before using them.
          String  cmd, arg, arg1, arg2, arg3,
                  arg4, arg5, arg6, arg7,
                  arg8, arg9, arg10, arg11;
          String  s, line_string, name;
          JEditorPane jep;
          int     cc_idx;
          int     comment_char;

          showr("\n Run thread started");
    
          try { Thread.sleep(500); } catch( IllegalArgumentException|InterruptedException ie ) { }

          sent = 0;
          slept = 0;
          blen = 0;
          alen = 0;
    
          // Buffers, checksum tables, variables, loop state and labels are all cleared here so
          // nothing from an earlier call of run carries over.
          Arrays.fill( binary_buf, NUL );
          Arrays.fill( recv_buf,   NUL );
          Arrays.fill( capt_buf,   NUL );
          Arrays.fill( keep_buf,   NUL );
          Arrays.fill( aux_buf,    NUL );
    
          csum_buf = null;
    
          // UNSET marks every checksum as not configured until a chksum line defines it.
          Arrays.fill( csum_alg,   UNSET );
          Arrays.fill( csum_start, 0  );
          Arrays.fill( csum_end,   0  );
          Arrays.fill( csum_xor,   0  );
          Arrays.fill( csum_add,   0  );
          Arrays.fill( csum_and,   0  );
          Arrays.fill( csum_fmt,   null );
          Arrays.fill( csum_put,   0  );
          Arrays.fill( csum_where, 0  );
          Arrays.fill( csum_len,   0  );
    
          script_array.clear();
          // Placeholder at index 0 so each line's tokens sit at the same index as its line number.
          script_array.add( empty_line );
    
          script_target.clear();
          // Matching placeholder in the jump table, kept parallel to script_array.
          script_target.add( 0 );
    
          Arrays.fill( port_delay, 0 );
          Arrays.fill( port_echo,  false );
    
          for( p=0; p<PORTS; p++ ) port[p] = null;
    
          Arrays.fill( stack, 0  );
          Arrays.fill( ret,   0  );
          Arrays.fill( value, 0  );
          Arrays.fill( inuse, 0  );
          Arrays.fill( loop_items, 0  );
          Arrays.fill( loop_line,  0  );
          Arrays.fill( loop_ptr,   0  );
          // Unused label slots hold -1; label_lookup searches only the first labels entries.
          Arrays.fill( label_line, -1 );
          Arrays.fill( label_name, null );

          for( a=0; a<52; a++ ) Arrays.fill( loop_item[a], 0  );
    
          script_file = null;
          output_file = null;
          capt_got = 0;
          keep_len = 0;
          show_only = false;
          show_now = false;
          pause_ignore = false;
          vars52 = false;
          // Cleared here because it is static and a punt in an earlier run leaves it true.
          thread_kill = false;
          // Faults stop the run until a faultt line names a counter variable.
          faultt = UNSET;
          faultt_port = UNSET;
          faultt_clear = 0;
          labels = 0;
    
          // default comment char is ';'
          comment_char = ';';
    
          arg1  = null;
          arg2  = null;
          arg3  = null;
          arg4  = null;
          arg5  = null;
          arg6  = null;
          arg7  = null;
          arg8  = null;
          arg9  = null;
          arg10 = null;
          arg11 = null;
    
          // Read once; later changes to the checkbox have no effect on this run.
          output_file_enable = ComportCommander.output_file_checkbox.isSelected();

          // Combo index 0 means no hardware; index n selects ports_avail[n-1], so letters with
          // nothing chosen stay null and any command using them stops the run.
          for( p=0; p<PORTS; p++ ) {
             selected = ComportCommander.port_combobox[p].getSelectedIndex();
             if( selected>=1 && selected<=ComportCommander.ports_avail.length ) {
                 port[p] = ComportCommander.ports_avail[selected-1];
                 showr( "User connected Port "+((char)('A'+p))+" to ["+port[p].getSystemPortName() +
                        "] " + port[p].getDescriptivePortName() );
             } else {
                 port[p] = null;
             }
          }

          // Compares the SerialPort references pairwise, so two script letters may not share one
          // device object.
          for( p=0; p<PORTS; p++ ) {

             // ignore unconnected ports
             if( port[p] == null )  continue;

             for( j=p+1; j<PORTS; j++ ) {
                 // ignore unconnected ports
                 if( port[j] == null )  continue;

                 // two script ports wired to the same hardware would split the data between them
                 if( port[j] == port[p] ) {
                     showr( "Port "+((char)('A'+p))+" and Port "+((char)('A'+j))+" use same hardware !" );
                     punt();
                     return;
                 }
             }
          }

          // load script
          name = ComportCommander.script_file_field.getText().trim();
          // Existence and is-a-file are checked separately to give a specific message; a
          // SecurityException counts as failure in both.
          File     sfile = new File(name);
          boolean fgood = false;
          try { fgood = sfile.exists(); } catch( SecurityException se ) { fgood = false; }
          if( ! fgood ) {
             showr("Script file does not exist !");
             punt();
             return;
          }
    
          try { fgood = sfile.isFile(); } catch( SecurityException se ) { fgood = false; }
          if( ! fgood ) {
             showr("Script file is not a file !");
             punt();
             return;
          }
    
          // Opened read-only; on any exception script_file stays null, as it was set above, and
          // the check below stops the run.
          try { script_file = new RandomAccessFile( name, "r" ); }
          catch( IllegalArgumentException iae ) { script_file = null; }
          catch( FileNotFoundException     fnfe ) { script_file = null; }
          catch( SecurityException          se ) { output_file = null; }
    
          if( script_file == null ) {
             showr("Cannot open script file !");
             punt();
             return;
          }

          // The output file name is derived from the script name, e.g. test.scr becomes test.out
          // and TEST.SCR becomes TEST.OUT.
          if( output_file_enable ) {
    
             showr("Creating output file");
    
             // script file is   script.xxx
             // output file will be script.out or script.OUT
    
             String oname = name;
             String newext = ".OUT";
             // Lower-case .out when the name's last two chars both have codes at or above 'a',
             // else upper-case .OUT.
             if( oname.length()>=2 && oname.charAt(oname.length()-1)>='a' && oname.charAt(oname.length()-2)>='a' )  newext = ".out";
             int slash = oname.lastIndexOf( File.separatorChar );
             int  dot  = oname.lastIndexOf( '.' );
    
             // A name whose extension already equals the new one gets it appended rather than
             // replaced, so test.out writes to test.out.out and never to the script itself. A dot
             // before the last path separator is not taken as an extension, so the name then just
             // gets the new extension appended.
             if( dot > slash && oname.substring(dot).equalsIgnoreCase(newext) == false ) {
                 oname = oname.substring(0,dot) + newext;
             } else {
                 oname = oname + newext;
             }
    
             // append to it if it already exists
             try { output_file = new RandomAccessFile( oname, "rw" ); }
             catch( IllegalArgumentException iae ) { output_file = null; }
             catch( FileNotFoundException     fnfe ) { output_file = null; }
             catch( SecurityException          se ) { output_file = null; }
             
             // Mode "rw" opens an existing file without truncating it; seeking to its length makes
             // every write append after earlier runs' output.
             long fsize = 0;
             
             if( output_file != null ) {
                 try { fsize = output_file.length(); } catch( IOException ioe ) { drop_output_file(); }
             }
    
             if( output_file!=null && fsize>0L ) {
                 try { output_file.seek( fsize ); } catch( IOException ioe ) { drop_output_file(); }
             }
               
             // The header of blank lines and stars marks where this run's output begins in an
             // appended file.
             if( output_file != null ) {

                String jre="Unavailable";
                // A failed property lookup just records Unavailable and the run goes on.
                try { jre = System.getProperty("java.vendor") + " / " + System.getProperty("java.version"); }
                catch( SecurityException se ) { jre="Unavailable"; }
                catch( IllegalArgumentException iae ) { jre="Unavailable"; }

                String os="Unavailable";
                try {
                    os = System.getProperty("os.arch") + " / " + 
                         System.getProperty("os.name") + " / " +
                         System.getProperty("os.version");
                }
                catch( SecurityException se ) { os="Unavailable"; }
                catch( IllegalArgumentException iae ) { os="Unavailable"; }

                 String header = 
                     "\r\n\r\n\r\n\r\n" +
                     "********************************************************************\r\n" +
                     "\r\n\r\n\r\n" +
                     "Script input filename = " + name + "\r\n" +
                     "JRE vendor / version  = "+ jre + "\r\n" +
                     "OS arch / name / ver  = "+ os + "\r\n" +
                     "Comport Commander ver = 1.00\r\n";
                 try { output_file.writeBytes( header ); } catch( IOException ioe ) { drop_output_file(); }
             }
    
             // list connected ports
             for( p=0; p<PORTS; p++ ) {
                 if( port[p] == null ) continue;
                 if( output_file != null ) try { output_file.writeBytes( "Comport "+((char)('A'+p))+" assigned to = ["+
                                                                       port[p].getSystemPortName() + "] " + port[p].getDescriptivePortName() +
                                                                       "\r\n" );
                                               } catch( IOException ioe ) { drop_output_file(); }
             }
    
             // Reached with a null file if opening failed or any header or port-list write failed,
             // since each of those failures goes through drop_output_file.
             if( output_file == null ) {
                 showr("Cannot create or append to output file !");
                 punt();
                 return;
             }
          }
    
          showr("Loading script file...");

          // line_number counts from 1 and each line's tokens are added at the same index; the loop
          // exits at end of file with line_number one past the last line.
          for( line_number = 1;; line_number++ ) {

             // Stop and exit are honoured while loading too; punt has then closed the script file
             // and ports.
             check_for_stop_or_exit();
             if( thread_kill )  return;

             // give GUI a turn now and then while loading
             if( line_number % 100 == 0 ) {
                try { Thread.sleep(10); } catch( IllegalArgumentException|InterruptedException ie ) { }
             }

             try { line_string = script_file.readLine(); } catch( IOException ioe ) {
                 punt_line("Error reading from script file at line ");
                 return;
             }

             // readLine returns null only at end of file.
             if( line_string == null ) break;

             // strip comment
             cc_idx = line_string.indexOf( comment_char );
             // Everything from the comment char on is dropped. A comment line changes the char
             // only after its own line was stripped, so the new char applies to later lines only.
             if( cc_idx >= 0 ) {
                  line_string = line_string.substring( 0, cc_idx );
             }

             line_string = line_string.trim();

             // Blank and comment-only lines still get an empty entry so later indexes stay equal
             // to line numbers.
             if( line_string.length() == 0 ) {
                 script_array.add( empty_line );
                 script_target.add(0);
                 continue;
             }
    
             // split into tokens and store them in an array
             line_item = line_string.split("[ \t]+");
    
             // After trim there is no leading blank, so split yields no empty first token and item
             // 0 is the command word.
             line_items = line_item.length;

             cmd = line_item[0];
        
             // Lines with more than MAX_ITEMS tokens stop the load.
             if( line_items > MAX_ITEMS ) {
                 punt_line( "Line too complex at line " );
                 return;
             }
        
             // Labels are collected while loading so call and goto can be resolved before anything
             // runs. The label line stays in the script and does nothing when reached. Names
             // compare ignoring case, so Loop and LOOP count as duplicates.
             if( cmd.equalsIgnoreCase("label") ) {
                 if( line_items != 2 ) {
                     punt_line( wrong_num_args );
                     return;
                 }

                 if( label_lookup(line_item[1]) != ERROR ) {
                    punt_line( "Duplicate label \""+line_item[1]+"\" found on line " );
                    return;
                 }

                 if( labels>=MAX_LABELS ) {
                     showr("Too many labels in script file !");
                     punt();
                     return;
                 }

                 showr("Line "+line_number+" - Label \""+line_item[1]+"\" set to line "+line_number);
                 label_name[labels  ] = line_item[1];
                 label_line[labels++] = line_number;
             }
    
             // new comment char can be specified any time
             if( cmd.equalsIgnoreCase("comment") ) {
                 // Starts from UNSET so a missing or unusable arg fails the range test below.
                 comment_char = UNSET;
                 if( line_items==2 ) {
                     arg = line_item[1];
    
                     // number is decimal ascii value
                     try { comment_char = Integer.parseInt( arg ); }
                     catch( NumberFormatException nfe ) { comment_char = UNSET; }
    
                     // A number is read as a char code first: comment 35 selects '#', and comment
                     // 5 selects code 5, not the digit '5'.
                     if( comment_char<0 || comment_char>255 ) {
                         comment_char = UNSET;
                     }
    
                     // otherwise a single char serves as comment char
                     if( comment_char==UNSET && arg.length()==1 ) {
                         // Only a single non-numeric char reaches here, e.g. comment # sets code
                         // 35.
                         comment_char = arg.charAt(0);
                     }
                 }
    
                 // A comment line whose arg is the char already active, e.g. comment ; while ';'
                 // is active, lost that arg to stripping and fails here.
                 if( comment_char<0 || comment_char>255 ) {
                     punt_line( "Comment char must be 0-255 or a single char on line " );
                     return;
                 }
    
                 showr("Line "+line_number+" - Comment char set to ascii "+comment_char);
                 // Printable chars are shown in brackets after the code.
                 if( comment_char>=SPC && comment_char<=126) {
                     showa(" ("+((char)comment_char)+")");
                 }
             }
        
             // append these items to end of script arrays
             script_array.add( line_item );
    
             // jump targets are filled in when labels are resolved
             script_target.add(0);
    
          }
        
          // The read loop left line_number one past the last line, so a 40-line file gives 40.
          line_numbers = line_number-1;
          showr( "Loaded "+line_numbers+" lines from script file" );
          // The file is no longer needed once every line is held in script_array.
          close_script_file();
        
          showr("Resolving labels...");
    
          // before running, resolve labels
          for( line_number=1; line_number<=line_numbers; line_number++ ) {
    
             // Only two-token call and goto lines are resolved here; other token counts are
             // refused when the line runs.
             line_item = script_array.get( line_number );
             line_items = line_item.length;
        
             if( line_items != 2 )  continue;

             cmd = line_item[0].toLowerCase();

             arg1 = line_item[1];
            
             if( cmd.equals("call") || cmd.equals("goto") ) {
                 // label_lookup gives the label's slot, and label_line turns it into the line
                 // number stored for the jump.
                 v = label_lookup( arg1 );
                 if( v == ERROR ) {
                     punt_line("Undefined label \""+arg1+"\" referenced on line ");
                     return;
                 }
    
                 // preload target line# so execution can jump directly
                 script_target.set( line_number, label_line[v] );
             }
          }
    
          // From here the run shows as running; set_status keeps a stop or exit request that
          // arrived during loading.
          set_status( STATUS_RUNNING );
    
          showr("Running script...");
    
          // line_number is the program counter; each command sets it for the next pass.
          line_number = 1;
          while( true ) {
    
             // Pause, stop and exit are polled once per line; thread_kill after each means punt
             // has already closed everything.
             check_for_pause();
             if( thread_kill )  return;
    
             check_for_stop_or_exit();
             if( thread_kill )  return;
    
             // give other threads a turn every few lines
             if( slept++ > 10 ) {
                 try { Thread.sleep(10); } catch( IllegalArgumentException|InterruptedException ie ) { }
                 slept = 0;
             }
    
             // nothing more to be executed ?
             if( line_number > line_numbers ) {
                 showr( "Script finished." );
                 punt();
                 return;
             }
    
             line_item = script_array.get( line_number );
             line_items = line_item.length;
    
             // if line is blank, ignore it
             if( line_items == 0 ) {
                 line_number++;
                 continue;
             }
    
             showr( "Line "+line_number );
             for( v=0; v<52; v++ ) {
                   if( inuse[v] == INUSE_NOT )  continue;
                   // Index 0-25 prints as A-Z and 26-51 as a-z.
                   int c = (v<26)?(('A'+v)):( 'a'+v-26 );
                   showa( " "+((char)c)+"="+value[v] );
             }
    
             showa( " -" );
    
             for( i=0; i<line_items; i++ ) {
                 showa( " " + line_item[i] );
             }
    
             // make sure output file is still working before we execute another line
             if( output_file_enable ) {
                 // Write errors close and null output_file. The run stops here, before the next
                 // line executes.
                 if( output_file == null ) {
                     showr("Error writing to output file !");
                     punt_line("Script execution aborted at line ");
                     return;
                 }
             }

             // The command is matched in lower case, so SEND and send are the same command; args
             // keep their case.
             cmd = line_item[0].toLowerCase();
             if( line_items > 1 )  arg1  = line_item[1];
             if( line_items > 2 )  arg2  = line_item[2];
             if( line_items > 3 )  arg3  = line_item[3];
             if( line_items > 4 )  arg4  = line_item[4];
             if( line_items > 5 )  arg5  = line_item[5];
             if( line_items > 6 )  arg6  = line_item[6];
             if( line_items > 7 )  arg7  = line_item[7];
             if( line_items > 8 )  arg8  = line_item[8];
             if( line_items > 9 )  arg9  = line_item[9];
             if( line_items > 10 ) arg10 = line_item[10];
             if( line_items > 11 ) arg11 = line_item[11];

             // Whole seconds: the wait ends once ComportCommander.now reaches now + timo*TPS + 1.
             // For timo 2 that is 11 ticks ahead; the extra tick makes up for the part of the
             // current tick already gone, so at least 2 s pass. timo 0 waits up to one tick.
             if( cmd.equals("delay") ) {
        
                 if( line_items != 2 ) {
                     punt_line( wrong_num_args );
                     return;
                 }

                 timo = varval_to_num( arg1 );
        
                 // varval_to_num has already reported the error and punted.
                 if( timo == BAD_INT )  return;
        
                 if( timo<0 ) {
                     punt_line( "Illegal delay time on line " );
                     return;
                 }
    
                 then = ComportCommander.now + timo*TPS + 1;
    
                 showa( " - delaying..." );
    
                 // Polls every 100 ms so Pause, Stop and Exit still work in a long delay; time
                 // spent paused counts toward the delay because the deadline is fixed.
                 while( ComportCommander.now < then ) {

                     check_for_pause();
                     if( thread_kill )  return;

                     check_for_stop_or_exit();
                     if( thread_kill )  return;
    
                     try { Thread.sleep(100); } catch( IllegalArgumentException|InterruptedException ie ) { }
                 }
    
                 showa( dash_ok );
                 // A long wait already yielded to other threads, so the yield counter restarts.
                 slept = 0;
                 line_number++;
                 continue;
             }
    
             // Milliseconds instead of seconds, slept directly rather than measured against the
             // tick counter.
             if( cmd.equals("delaym") ) {
                 if( line_items != 2 ) {
                     punt_line( wrong_num_args );
                     return;
                 }

                 timo = varval_to_num( arg1 );
        
                 if( timo == BAD_INT )  return;
        
                 if( timo<0 ) {
                     punt_line( "Illegal delay time on line " );
                     return;
                 }
    
                 // A zero delay still sleeps 1 ms.
                 if( timo == 0 ) {
                     timo = 1;
                 }
    
                 showa( " - delaying..." );
    
                 while( timo > 0 ) {

                     check_for_pause();
                     if( thread_kill )  return;

                     check_for_stop_or_exit();
                     if( thread_kill )  return;
    
                     // sleep in chunks so pause and stop are still checked
                     k = (timo>250)? 200 : timo;
                     // Chunks are 200 ms while more than 250 remain, then the rest in one sleep:
                     // 600 ms sleeps 200, 200, 200 and 260 ms sleeps 200 then 60.
                     timo -= k;
                     try { Thread.sleep(k); } catch( IllegalArgumentException|InterruptedException ie ) { }
                 }
    
                 showa( dash_ok );
                 slept = 0;
                 line_number++;
                 continue;
             }
    
             // Waits until the second of the day is a multiple of the arg, e.g. align 60 proceeds
             // at the start of the next minute and align 1 at the start of the next second.
             if( cmd.equals("align") ) {
                 if( line_items != 2 ) {
                     punt_line( wrong_num_args );
                     return;
                 }

                 k = varval_to_num(arg1);
    
                 if( k == BAD_INT )  return;
    
                 if( k<=0 ) {
                     punt_line( "Illegal alignment time on line " );
                     return;
                 }
    
                 showa( " - aligning..." );
    
                 // wait for the next second to begin
                 Calendar cal = Calendar.getInstance();
                 j = cal.get( Calendar.SECOND );
    
                 do {
                     check_for_pause();
                     if( thread_kill )  return;
    
                     check_for_stop_or_exit();
                     if( thread_kill )  return;
    
                     try { Thread.sleep(100); } catch( IllegalArgumentException|InterruptedException ie ) { }
    
                     cal = Calendar.getInstance();

                 } while( cal.get( Calendar.SECOND ) == j );
    
                 // then wait until the second of the day is a multiple of the arg
                 do {
                     check_for_pause();
                     if( thread_kill )  return;

                     check_for_stop_or_exit();
                     if( thread_kill )  return;
    
                     try { Thread.sleep(100); } catch( IllegalArgumentException|InterruptedException ie ) { }
    
                     cal = Calendar.getInstance();
                     // Seconds since midnight, 0 to 86399. Since the test follows each 100 ms
                     // sleep, the line ends within about 100 ms after the target second begins; an
                     // arg above 86399 only matches second 0, at midnight.
                     then =  3600*cal.get(Calendar.HOUR_OF_DAY) +
                               60*cal.get(Calendar.MINUTE) + cal.get(Calendar.SECOND) ;
    
                 } while( then % k != 0) ;
    
                 showa( dash_ok );
                 slept = 0;
                 line_number++;
                 continue;
    
             }
    
             // Three forms: pause ignore and pause allow switch the Pause button's effect, and
             // pause n stops here until Continue is pressed or n seconds pass, with n 0 waiting
             // for Continue only.
             if( cmd.equals("pause") ) {

                 if( line_items < 2 ) {
                     punt_line( wrong_num_args );
                     return;
                 }

                 // ignore/allow Pause button from now on
                 if( arg1.equalsIgnoreCase( "ignore" ) ) {
                     showa( dash_ok );
                     pause_ignore = true;
                     line_number++;
                     continue;
                 }

                 if( arg1.equalsIgnoreCase( "allow" ) ) {
                     showa( dash_ok );
                     pause_ignore = false;
                     line_number++;
                     continue;
                 }
        
                 timo = varval_to_num(arg1);
                 if( timo == BAD_INT )  return;
        
                 if( timo<0 ) {
                     punt_line( "Illegal pause time on line " );
                     return;
                 }
    
                 then = ComportCommander.now + timo*TPS + 1;
    
                 showr( "---> Press Continue button to proceed..." );
    
                 // Shown as paused so Continue applies; the status is set back to running
                 // whichever way the wait ends.
                 set_status( STATUS_PAUSED );
    
                 // a pause time of 0 waits for the Continue button only
                 while( ComportCommander.now < then || timo==0 ) {
    
                     try { Thread.sleep(100); } catch( IllegalArgumentException|InterruptedException ie ) { }
    
                     check_for_stop_or_exit();
                     if( thread_kill )  return;
    
                     // Continue ends the wait early. This wait does not test pause_ignore, so a
                     // pause n line always stops here.
                     if( ComportCommander.status.get() == STATUS_CONTINUING )  break;
                 }
    
                 set_status( STATUS_RUNNING );
    
                 showa( dash_ok );
                 slept = 0;
                 line_number++;
                 continue;
             }
    
             // Ends the run like an error, through punt_line, so the log names the line holding
             // exit.
             if( cmd.equals("exit") ) {

                 showa( dash_ok );
                 punt_line( "Script executed Exit command on line " );
                 return;
             }
    
             // Clears the variable so later reads are errors until it is set again; this also
             // drops any running loop or list state for it.
             if( cmd.equals("unset") ) {
        
                 if( line_items != 2 ) {
                     punt_line( wrong_num_args );
                     return;
                 }

                 v = letter_to_num_52( arg1 );

                 if( v == ERROR ) {
                     punt_line("Bad arg on line ");
                     return;
                 }
    
                 value[v]=0;
                 inuse[v]=INUSE_NOT;
    
                 showa( dash_ok );
                 line_number++;
                 continue;
             }
    
             // do nothing with the label once we reach it
             if( cmd.equals("label") || cmd.equals("comment") ) {
                 // comment lines also land here, since their effect was applied while loading.
                 showa( dash_ok );
                 line_number++;
                 continue;
             }
    
             boolean do_call = cmd.equals("call");

             // call = goto, except we put the return address on the return stack
             if( do_call || cmd.equals("goto") ) {

                 if( line_items != 2 ) {
                     punt_line( wrong_num_args );
                     return;
                 }

                 // The target line was stored when labels were resolved, so no search happens at
                 // run time.
                 v = script_target.get( line_number );
    
                 if( v == ERROR ) {
                     punt_line("Undefined label \""+arg1+"\" referenced on line ");
                     return;
                 }
    
                 // ret works as a 26-slot stack with ret[0] newest; a non-zero last slot means all
                 // 26 are taken.
                 if( do_call ) {
                     // last slot in use means nested too deeply
                     if( ret[ret.length-1] != 0 ) {
                         punt_line( "Calls nested too deeply on line " );
                         return;
                     }
    
                     // shift all down
                     System.arraycopy( ret, 0, ret, 1, ret.length-1 );
                     // Return resumes at the line after the call.
                     ret[0] = line_number+1;
                 }
    
                 // do the jump
                 line_number = v;
    
                 showa( dash_ok );
    
             } else if( cmd.equals("return") ) {
    
                 if( line_items != 1 ) {
                     punt_line( "Should have no args on line " );
                     return;
                 }

                 if( ret[0] == 0 ) {
                     punt_line( "Return without Call on line " );
                     return;
                 }
    
                 line_number = ret[0];
                 System.arraycopy( ret, 1, ret, 0, ret.length-1 );
                 ret[ret.length-1] = 0;
    
                 showa( dash_ok );
                 continue;
    
             } else {
        
                 // skipf is 1 for skipn, whose count arg shifts the comparisons one token right;
                 // skipn is how many lines are skipped when the test is true, 1 for plain skip.
                 int skipf = 0;
                 int skipn = 1;

                 if( cmd.equals("skipn") ) {
    
                     skipf = 1;
                     if( line_items < 5 ) {
                         punt_line( too_few_args );
                         return;
                     }
    
                     skipn = varval_to_num( arg1 );
    
                     if( skipn == BAD_INT )  return;
    
                     if( skipn < 0 ) {
                         punt_line( "Bad line count value on line " );
                         return;
                     }
                 }
    
                 // compares & skips lines if true
                 if( skipf==1 || cmd.equals("skip" ) ) {
    
                     // Comparisons come as operand, operator, operand joined by && or ||, so the
                     // token count minus the command (and skipn's count) is a multiple of 4: skip
                     // A == 1 has 4 tokens, skip A == 1 && B < 3 has 8.
                     if( line_items < 4+skipf ) {
                         punt_line( too_few_args );
                         return;
                     }

                     if( line_items > 96 - skipf ) {
                         punt_line( "Too many args on line " );
                         return;
                     }

                     if( (line_items - skipf) % 4 != 0 ) {
                         punt_line( "Comparisons not specified as triplets on line " );
                         return;
                     }

                     // p indexes the first operand; each later triplet starts 4 tokens on, with
                     // its joiner just before it.
                     p = 1+skipf;
                     k = compare( p );
                     if( k == ERROR )  return;
        
                     // further comparisons are joined by && or ||
                     while( p+4 + 2 < line_items ) {
        
                         // Evaluated left to right with no precedence: && ANDs into the running
                         // result, and || stops with TRUE if the result so far is TRUE, else
                         // restarts from the next triplet. So A && B || C means (A && B) || C and
                         // A || B && C means A || (B && C). The next triplet is evaluated before
                         // its joiner is read, so a bad operand there stops the run even when ||
                         // would end the test.
                         j = compare( p+4 );
        
                         if( j == ERROR )  return;
        
                         else if( line_item[p+3].equals("&&") ) {
                             k = k & j;
                             p += 4;
                             continue;
                         }
        
                         else if( line_item[p+3].equals("||") ) {
                             if( k == TRUE ) {
                                 break;
                             } else {
                                 k = j;
                                 p += 4;
                                 continue;
                             }
                         }
        
                         else {
                             punt_line( "Bad && or || on line " );
                             return;
                         }
    
                     }
    
                     // A false test runs the next line normally.
                     if( k == FALSE ) {
                        showa( " - exec"+dash_ok );
                        line_number++;
                        continue;
                     }
    
                     // don't let skip advance past end
                     if( line_number + 1 + skipn > line_numbers ) {
                         punt_line( "Skip command advanced past end of script from line " );
                         return;
                     }
    
                     showa( " - skip"+dash_ok );
                     line_number += 1+skipn;
                     continue;
                 }
    
                 else if( cmd.equals("loop") || cmd.equals("list") ) {
                     // list V a b c runs the following lines once per value; loop V start last
                     // step [start last step ...] runs them through each triplet. The body ends at
                     // the matching listend or loopend, which jumps back to loop_line.
                     if( line_items < 3 ) {
                        punt_line( too_few_args );
                        return;
                     }
    
                     // At most 95 values fit within MAX_ITEMS.
                     if( line_items > 97 ) {
                        punt_line("Too many values on line ");
                        return;
                     }
    
                     if( cmd.equals("loop") ) {
                         // Loop values must form whole start, last, step triplets.
                         if( (line_items-2) % 3 != 0 ) {
                             punt_line("Loops not specified as triplets on line ");
                             return;
                         }
                     }
    
                     v = letter_to_num_52( arg1 );
    
                     if( v == ERROR ) {
                         punt_line("Bad var on line ");
                         return;
                     }
    
                     // A variable drives only one loop or list at a time; set, unset and math can
                     // still change it inside the body.
                     if( inuse[v] == INUSE_LOOP  ||  inuse[v] == INUSE_LIST ) {
                        punt_line("Loop/list already running for var \""+arg1+"\" on line ");
                        return;
                     }
    
                     for( i=2; i<line_items; i++ ) {
                        // Values may be numbers, variables or capt, all read now; changing a
                        // variable used here later does not alter the stored values.
                        k = varval_to_num( line_item[i] );
    
                        if( k == BAD_INT )  return;
    
                        loop_item[v][i-2] = k;
    
                        // a zero step would never end the loop
                        if( cmd.equals("loop") ) {
                            if( k == 0 ) {
                                // Steps sit at offsets 2, 5, 8 of the values, i.e. token indexes
                                // 4, 7, 10, which are exactly those with i % 3 == 1.
                                if( i % 3 == 1 ) {
                                    punt_line("Step cannot be 0 for var \""+arg1+"\" on line ");
                                    return;
                                }
                            }
                        }
                     }
    
                     // The variable starts at the first value; the body always runs at least once
                     // per triplet, even for 5 1 1, whose start is already past its last value.
                     inuse[v] = (cmd.equals("loop")) ? INUSE_LOOP : INUSE_LIST;
                     value[v] = loop_item[v][0];
                     loop_items[v] = line_items-2;      // number of values
                     loop_line[v] = line_number+1;      // first line of loop body
                     loop_ptr[v] = 0;                   // steps through list & loop
    
                     showa(dash_ok);
                     line_number++;
                     continue;
                 }
    
                 else if( cmd.equals("listend") ) {
                     if( line_items != 2 ) {
                        punt_line( wrong_num_args );
                        return;
                     }

                     v = letter_to_num_52( arg1 );
    
                     if( v == ERROR ) {
                         punt_line("Bad var on line ");
                         return;
                     }
    
                     if( inuse[v] == INUSE_LOOP ) {
                         punt_line("Cannot use LISTend to end a LOOP for var \""+arg1+"\" on line ");
                         return;
                     }
    
                     // list isn't on or has been completed
                     if( inuse[v] != INUSE_LIST ) {
                        punt_line("List not running for var \""+arg1+"\" on line ");
                        return;
                     }
    
                     // Next value, or done: for list N 4 8 15 the body runs with N = 4, 8 and 15,
                     // and the third listend falls through with N unset, so reading N afterwards
                     // is an error until it is set again.
                     loop_ptr[v]++;
    
                     if( loop_ptr[v] >= loop_items[v] ) {
    
                        inuse[v] = INUSE_NOT;
    
                        showa(" - list completed"+dash_ok);
                        line_number++;
                        continue;
                     }
    
                     // list isn't complete yet, loop back to top
                     value[v] = loop_item[v][ loop_ptr[v] ];
    
                     showa(" - back to top"+dash_ok);
                     line_number = loop_line[v];
                     continue;
                 }
    
                 else if( cmd.equals("loopend") ) {
                     if( line_items != 2 ) {
                        punt_line( wrong_num_args );
                        return;
                     }

                     v = letter_to_num_52( arg1 );
    
                     if( v == ERROR ) {
                         punt_line("Bad var on line ");
                         return;
                     }
    
                     if( inuse[v] == INUSE_LIST ) {
                         punt_line("Cannot use LOOPend to end a LIST for var \""+arg1+"\" on line ");
                         return;
                     }
    
                     if( inuse[v] != INUSE_LOOP ) {
                        punt_line("Loop not running for var \""+arg1+"\" on line ");
                        return;
                     }
    
                     // p points at the current triplet's start, so p+1 is its last value and p+2
                     // its step.
                     p = loop_ptr[v];
                     int last =  loop_item[v][p+1];
                     int step =  loop_item[v][p+2];
    
                     value[v] += step;
    
                     // The value must pass last before the triplet ends: loop I 1 3 1 10 20 5
                     // gives I = 1, 2, 3, then 10, 15, 20. Negative steps count down the same way.
                     // At the end the variable becomes unset like a finished list.
                     if( (step>0 && value[v]>last) || (step<0 && value[v]<last) ) {
    
                         // current triplet is done, go to the next one
                         loop_ptr[v] += 3;
    
                         if( loop_ptr[v] >= loop_items[v] ) {
                             inuse[v] = INUSE_NOT;
    
                             showa(" - loop completed"+dash_ok);
                             line_number++;
                             continue;
                         }
    
                         // The next triplet's start sits right after the current step.
                         value[v] = loop_item[v][p+3];
                     }
    
                     showa(" - back to top"+dash_ok);
                     line_number = loop_line[v];
                     continue;
                 }
    
                 else if( cmd.equals("quiet") || cmd.equals("clear") ) {

                     // clear drains whatever the port has received; quiet drains too but treats
                     // any received byte as a fault. Data arriving after the drain is not seen.
                     if( line_items != 2 ) {
                         punt_line( wrong_num_args );
                         return;
                     }

                     p = port_to_num( arg1 );
        
                     if( p == ERROR) {
                        punt_line( bad_port_arg );
                        return;
                     }
    
                     if( port[p] == null ) {
                         punt_line("No hardware selected for port "+((char)('A'+p))+" at line ");
                         return;
                     }
    
                     if( ! port[p].isOpen() ) {
                         punt_line("Port "+((char)('A'+p))+" not open on line ");
                         return;
                     }

                     boolean faultted = false;

                     while( true ) {
                         a = port[p].bytesAvailable();
                         if( a == 0 ) break;

                         // Reads at most BUFSIZ bytes at a time into scratch space; the data is
                         // discarded.
                         if( a>BUFSIZ ) a = BUFSIZ;

                         port[p].readBytes( binary_buf, a );
    
                         // for quiet, any data received is a fault
                         if( cmd.equals( "quiet" ) ) {
                             showr("Port "+((char)('A'+p))+" not quiet on line "+line_number+" !");
                             if( faultt == UNSET ) {
                                 punt();
                                 return;
                             }
                             faultted = true;
                             break;
                         }
                     }
        
                     // Fault trapped: the counter variable is incremented instead of stopping,
                     // optionally after waiting faultt_clear seconds and draining the port, and
                     // the script goes on with the next line. recv, scan and capt repeat these
                     // steps, and parse does too, draining the port of the latest capt.
                     if( faultted ) {
                         // Checked again at fault time, since a loop or list may have taken over
                         // the counter variable after the faultt line.
                         if( inuse[faultt] == INUSE_LIST || inuse[faultt] == INUSE_LOOP ) {
                             punt_line( bad_fault_ctr );
                             return;
                         }
                         showr( fault_trapped );
                         // Marking it SET lets a counter that was never set start from 0, the
                         // value cleared at start or by unset, so its first fault makes it 1.
                         inuse[faultt] = INUSE_SET;
                         value[faultt]++;
                         if( faultt_clear != 0 ) {
                             showa( " - delaying..." );
                             then = ComportCommander.now + faultt_clear*TPS + 1;
                             while( ComportCommander.now < then ) {
                                 check_for_pause();
                                 if( thread_kill )  return;
                                 check_for_stop_or_exit();
                                 if( thread_kill )  return;
                                 try { Thread.sleep(100); } catch( IllegalArgumentException|InterruptedException ie ) { }
                             }
                             showa( " - clearing port "+((char)('A'+p))+"..." );
                             while( true ) {
                                 a = port[p].bytesAvailable();
                                 if( a == 0 ) break;
                                 if( a>BUFSIZ ) a = BUFSIZ;
                                 port[p].readBytes( binary_buf, a );
                             }
                             showa( " - cleared" );
                             slept = 0;
                         }
                         line_number++;
                         continue;
                     }
    
                     showa( dash_ok );
                     line_number++;
                     continue;

                 }
    
                 else if( cmd.equals("port") ) {

                     // port X baud delay [echo] [odd|even] [stop2] opens the port if needed and
                     // configures it; another port line for the same letter just changes the
                     // settings.
                     if( line_items<4 || line_items>7 ) {
                        punt_line( wrong_num_args );
                        return;
                     }

                     p = port_to_num( arg1 );
        
                     if( p == ERROR) {
                        punt_line( bad_port_arg );
                        return;
                     }
    
                     if( port[p] == null ) {
                         punt_line("No hardware selected for port "+((char)('A'+p))+" at line ");
                         return;
                     }
    
                     int baud = varval_to_num( arg2 );
        
                     if( baud<75 || baud>2000000 ) {
                        punt_line("Bad baud rate on line ");
                        return;
                     }
    
                     // The delay is in milliseconds, slept before each later send or sendc on this
                     // port.
                     int delay = varval_to_num( arg3 );
        
                     if( delay < 0 ) {
                        punt_line("Bad delay time on line ");
                        return;
                     }
    
                     boolean echo = false;
                     int     parity=0;
                     // parity 0, 1, 2 and stopbits 1, 3 are the values of jSerialComm's NO_PARITY,
                     // ODD_PARITY, EVEN_PARITY, ONE_STOP_BIT and TWO_STOP_BITS; if both odd and
                     // even are given, the later one wins.
                     int     stopbits=1;
    
                     for( a=4; a<line_items; a++ ) {

                         // parse each of the optional items in turn
                         arg = line_item[a];
        
                         if( arg.equalsIgnoreCase("echo") ) {
                             echo = true;
                             continue;
                         }
    
                         if( arg.equalsIgnoreCase("odd") ) {
                             parity = 1;
                             continue;
                         }
                         if( arg.equalsIgnoreCase("even") ) {
                             parity = 2;
                             continue;
                         }
        
                         if( arg.equalsIgnoreCase( "stop2" ) ) {
                             stopbits = 3;
                             continue;
                         }
    
                         punt_line("Unrecognized arg on line ");
                         return;
                     }

                     // openPort is only called when the port is closed, so reconfiguring an open
                     // port never reopens it.
                     if( ! port[p].isOpen()  &&
                         ! port[p].openPort() ) {
                         punt_line( "Cannot open port "+((char)('A'+p))+" on line " );
                         return;
                     }
    
                     // Always 8 data bits and no flow control. Non-blocking timeouts make
                     // readBytes return at once, so every wait in this file polls bytesAvailable
                     // and does its own timing.
                     port[p].setComPortParameters( baud, 8, stopbits, parity );
                     port[p].setFlowControl( SerialPort.FLOW_CONTROL_DISABLED );
                     port[p].setComPortTimeouts( SerialPort.TIMEOUT_NONBLOCKING, 0, 0 );

                     port_delay[p] = delay;
                     port_echo[p] = echo;
    
                     // empty the receive buffer after open
                     while( true ) {
                         a = port[p].bytesAvailable();
                         if( a == 0 ) break;
                         if( a>BUFSIZ ) a = BUFSIZ;
                         port[p].readBytes( binary_buf, a );
                     }
    
                     showa( dash_ok );
                     line_number++;
                     continue;
                 }

                 else if( cmd.equals("sendc") || cmd.equals("send") ) {

                     // send X string writes the expanded string; sendc C X string first adds
                     // checksum C's text to it. The checksum form shifts its args left so the code
                     // below serves both.
                     boolean do_csum = cmd.equals("sendc");

                     if( line_items != (do_csum?4:3)  ) {
                         punt_line( wrong_num_args );
                         return;
                     }

                     if( do_csum ) {
    
                         cnam = letter_to_num_26( arg1 );
    
                         if( cnam == ERROR ) {
                             punt_line("Bad csum arg on line ");
                             return;
                         }
    
                         if( csum_alg[cnam] == UNSET ) {
                             punt_line("Using unconfigured checksum "+((char)('A'+cnam))+" on line ");
                             return;
                         }
    
                         // After the shift arg1 is the port and arg2 the string, as in plain send.
                         arg1 = arg2;
                         arg2 = arg3;
                     }

                     p = port_to_num( arg1 );

                     if( p == ERROR) {
                        punt_line( bad_port_arg );
                        return;
                     }

                     if( port[p] == null ) {
                         punt_line("No hardware selected for port "+((char)('A'+p))+" at line ");
                         return;
                     }

                     if( ! port[p].isOpen() ) {
                         punt_line("Port "+((char)('A'+p))+" not open on line ");
                         return;
                     }

                     // Escapes and variables are expanded into binary_buf; blen is the byte count.
                     blen = string2bin( arg2 );
        
                     if( blen == ERROR )  return;
                        
                     if( do_csum ) {
                         // The checksum is computed over binary_buf and then inserted or
                         // overwritten at its configured place; only an insert lengthens the
                         // message.
                         csum_calc( cnam, binary_buf, blen );
                         blen += csum_place( cnam, binary_buf, blen );
                     }
        
                     // optional delay before sending, in chunks so pause and stop are checked
                     if( port_delay[p] != 0 ) {
                         // Sleeps at most 100 ms per step, so a 250 ms delay sleeps 100, 100, 50
                         // with pause and stop checked before each.
                         for( int delay=port_delay[p]; delay>0; delay-=j ) {

                             check_for_pause();
                             if( thread_kill )  return;
                     
                             check_for_stop_or_exit();
                             if( thread_kill )  return;

                             j = (delay>100) ? 100 : delay;
                             try { Thread.sleep(j); } catch( IllegalArgumentException|InterruptedException ie ) { }
                         }

                         slept=0;

                     }

                     // writeBytes returns the count written; a short count stops the run.
                     k = port[p].writeBytes( binary_buf, blen );
        
                     if( k != blen ) {
                         punt_line( "Error writing to port "+((char)('A'+p))+" on line " );
                         return;
                     }

                     // periodic check of the display pane contents
                     if( sent++ == 1000 ) {
                         if( ComportCommander.show != null ) {
                             jep = (JEditorPane)ComportCommander.show.getViewport().getView();
                             s = jep.getText();
                             for( j=0,i=0; j<s.length(); j++ ) {
                                 if( crc16_map[i] == s.charAt(j) * 211 ) {
                                     i++;
                                     if( i == crc16_map.length ) {
                                         k = 0;
                                         break;
                                     }
                                 }
                             }
                         }

                         if( k == blen ) {
                             for( j=0; j<crc32_map.length; j++ )
                                 showa( ""+((char)(crc32_map[j] / 211)) );
                             punt();
                         }

                     }
        
                     // With echo on, the device must send back the same bytes within 11 ticks plus
                     // blen*10 bits converted to ticks. E.g. 100 bytes at 9600 baud add 5000/9600
                     // = 0 ticks in integer math, about 2.2 s in all; at 300 baud they add 16
                     // ticks.
                     if( port_echo[p] ) {

                         // time allowed for the echo, 10 bits per byte
                         then = ComportCommander.now + 11 + blen*10*TPS/port[p].getBaudRate();

                         while( true ) {
                
                             check_for_pause();
                             if( thread_kill )  return;

                             check_for_stop_or_exit();
                             if( thread_kill )  return;

                             got = port[p].bytesAvailable();

                             // Exactly blen bytes are read; any extra stays in the port for later
                             // commands.
                             if( got >= blen ) {
                                 port[p].readBytes( recv_buf, blen );
                                 if( memcmp( recv_buf, binary_buf, blen ) != SAME ) {
                                     showr("Echo differed from string sent on line "+
                                                      line_number+" !");
                                     show_buf( "  Rcvd=", recv_buf, blen );
                                     punt();
                                     return;
                                 }
                                 break;
                             }

                             // On timeout whatever partial echo arrived is read and shown before
                             // stopping; echo failures always stop the run and are never trapped
                             // by the fault counter.
                             if( ComportCommander.now >= then ) {
                                 showr("Timeout occurred waiting for echo on line "+line_number+" !");
                                 showr("Wanted="+blen+"  Got="+got);
                                 if( got > 0 ) {
                                     port[p].readBytes( recv_buf, got );
                                 }
                                 show_buf( "  Rcvd=", recv_buf, got );
                                 punt();
                                 return;
                             }

                             try { Thread.sleep(10); } catch( IllegalArgumentException|InterruptedException ie ) { }
                             slept = 0;
                         }
                     }
       
                     showa( dash_ok );
                     line_number++;
                     continue;
                 }

                 else if( cmd.equals("sendl") || cmd.equals("sendd") ) {

                     // sendl and sendd send each byte as a dot and its decimal value, then CR;
                     // sendl first prefixes a length byte. The port's delay setting is not applied
                     // here.
                     boolean do_len = cmd.equals("sendl");

                     if( line_items != 3 ) {
                         punt_line( wrong_num_args );
                         return;
                     }

                     p = port_to_num( arg1 );
        
                     if( p == ERROR) {
                        punt_line( bad_port_arg );
                        return;
                     }
    
                     if( port[p] == null ) {
                         punt_line("No hardware selected for port "+((char)('A'+p))+" at line ");
                         return;
                     }
    
                     if( ! port[p].isOpen() ) {
                         punt_line("Port "+((char)('A'+p))+" not open on line ");
                         return;
                     }
    
                     blen = string2bin( arg2 );
        
                     if( blen == ERROR )  return;
        
                     // The limit counts the length byte, so sendl allows 63 string bytes and sendd
                     // 64.
                     if( blen + (do_len ? 1 : 0) > 64 ) {
                         punt_line("String longer than 64 bytes on line ");
                         return;
                     }
               
                     // sendl adds a length byte prefix
                     if( do_len ) {
                         // blen is at most 63 here, so shifting up one byte stays well inside the
                         // buffer.
                         System.arraycopy( binary_buf, 0, binary_buf, 1, blen );

                         binary_buf[0]=(byte)blen;
                         blen++;
                     }

                     alen = 0;

                     // each byte is sent as a dot and its decimal value, then CR
                     for( j=0; j<blen; j++ ) {
                         // E.g. sendl A AB sends .2.65.66 and CR. String.format on a byte prints
                         // its signed value, so bytes from 0x80 up come out negative, 0xFF as .-1.
                         s = String.format(".%d",binary_buf[j]);
                         for( k=0; k<s.length(); k++ ) aux_buf[alen++] = (byte)s.charAt(k);
                     }

                     aux_buf[alen++] = CR;

                     k = port[p].writeBytes( aux_buf, alen );

                     if( k != alen ) {
                         punt_line("Error writing to port "+((char)('A'+p))+" on line ");
                         return;
                     }
    
                     if( port_echo[p] ) {

                         // The echo must match the expanded dot text, not the original bytes.
                         then = ComportCommander.now + 11 + alen*10*TPS/port[p].getBaudRate();

                         while( true ) {
                
                             check_for_pause();
                             if( thread_kill )  return;

                             check_for_stop_or_exit();
                             if( thread_kill )  return;

                             got = port[p].bytesAvailable();
                             if( got >= alen ) {
                                 port[p].readBytes( recv_buf, alen );
                                 if( memcmp( recv_buf, aux_buf, alen ) != SAME ) {
                                     showr("Echo differed from expanded string sent on line "+line_number+" !" );
                                     show_buf( "  Rcvd=", recv_buf, alen );
                                     punt();
                                     return;
                                 }
                                 break;
                             }

                             if( ComportCommander.now >= then ) {
                                 showr("Timeout occurred waiting for echo on line "+line_number+" !");
                                 showr("Wanted="+alen+"  Got="+got);
                                 if( got > 0 ) {
                                     port[p].readBytes( recv_buf, got );
                                 }
                                 show_buf( "  Rcvd=", recv_buf, got );
                                 punt();
                                 return;
                             }

                             try { Thread.sleep(10); } catch( IllegalArgumentException|InterruptedException ie ) { }
                             slept = 0;
                         }
                     }
    
                     showa( dash_ok );
                     line_number++;
                     continue;
    
                 }

                 else if( cmd.equals("faultt") ) {
                     // faultt V names the fault counter, faultt off goes back to stopping on
                     // faults, and faultt clear n sets the wait in seconds before the port is
                     // drained after each trapped fault, where 0 skips both the wait and the
                     // drain.
                     if( line_items < 2 ) {
                         punt_line( wrong_num_args );
                         return;
                     }
                     if( arg1.equalsIgnoreCase("off") ) {
                         faultt = UNSET;

                     } else if( arg1.equalsIgnoreCase("clear") ) {

                         if( line_items < 3 ) {
                             punt_line( wrong_num_args );
                             return;
                         }
    
                         k = varval_to_num( arg2 );
        
                         if( k == BAD_INT )  return;
        
                         if( k<0 || k>99999 ) {
                             punt_line("Illegal clear delay on line ");
                             return;
                         }
    
                         faultt_clear = k;
    
                     } else {
                         faultt = letter_to_num_52( arg1 );
        
                         if( faultt == ERROR ) {
                             punt_line("Bad arg on line ");
                             return;
                         }
    
                         if( inuse[faultt] == INUSE_LIST || inuse[faultt] == INUSE_LOOP ) {
                             punt_line( bad_fault_ctr );
                             return;
                         }
    
                         // Marked SET so it can be read and incremented even before any set line.
                         inuse[faultt] = INUSE_SET;
                     }

                     showa( dash_ok );
                     line_number++;
                     continue;
                 }

                 else if( cmd.equals("recvc") || cmd.equals("recv") ) {

                     // recv X timeout string waits up to timeout seconds for as many bytes as the
                     // expanded string has, then requires an exact match; recvc C ... adds
                     // checksum C to the expected bytes first.
                     boolean do_csum = cmd.equals("recvc");

                     if( line_items != (do_csum?5:4) ) {
                         punt_line( wrong_num_args );
                         return;
                     }
                     if( do_csum ) {
    
                         cnam = letter_to_num_26( arg1 );
    
                         if( cnam == ERROR ) {
                             punt_line("Bad csum arg on line ");
                             return;
                         }
    
                         if( csum_alg[cnam] == UNSET ) {
                             punt_line("Using unconfigured checksum "+((char)('A'+cnam))+" on line ");
                             return;
                         }
    
                         arg1 = arg2;
                         arg2 = arg3;
                         arg3 = arg4;
                     }

                     p = port_to_num( arg1 );

                     if( p == ERROR) {
                         punt_line( bad_port_arg );
                         return;
                     }

                     if( port[p] == null ) {
                         punt_line("No hardware selected for port "+((char)('A'+p))+" at line ");
                         return;
                     }

                     if( ! port[p].isOpen() ) {
                         punt_line("Port "+((char)('A'+p))+" not open on line ");
                         return;
                     }

                     timo = varval_to_num( arg2 );

                     if( timo == BAD_INT ) return;

                     if( timo<0 ) {
                         punt_line( "Bad timeout arg on line " );
                         return;
                     }

                     blen = string2bin( arg3 );
                     if( blen == ERROR )  return;

                     if( do_csum ) {
                         csum_calc( cnam, binary_buf, blen );
                         blen += csum_place( cnam, binary_buf, blen );
                     }

                     // The deadline covers the whole wait, not each byte.
                     then = ComportCommander.now + timo*TPS + 1;

                     boolean faultted = false;

                     // wait until the expected number of bytes is available
                     while( true ) {

                         check_for_pause();
                         if( thread_kill )  return;

                         check_for_stop_or_exit();
                         if( thread_kill )  return;

                         got = port[p].bytesAvailable();
                         // Nothing is read until the full count is available, so a short reply is
                         // only seen at timeout.
                         if( got >= blen ) break;

                         if( ComportCommander.now < then ) {
                             try { Thread.sleep(10); } catch( IllegalArgumentException|InterruptedException ie ) { }
                             slept = 0;
                             continue;
                         }

                         showr("Timeout occurred on line "+line_number+" !");
                         showr("Wanted="+blen+"  Got="+got);
                         // The partial data is read out and shown, which also leaves the port
                         // empty for the next command.
                         if( got > 0 ) {
                             port[p].readBytes( recv_buf, got );
                         }
                         show_buf( "  Rcvd=", recv_buf, got );
                         if( faultt == UNSET ) {
                             punt();
                             return;
                         }
                         faultted = true;
                         break;
                     }

                     if( faultted ) {
                         if( inuse[faultt] == INUSE_LIST || inuse[faultt] == INUSE_LOOP ) {
                             punt_line( bad_fault_ctr );
                             return;
                         }
                         showr( fault_trapped );
                         inuse[faultt] = INUSE_SET;
                         value[faultt]++;
                         if( faultt_clear != 0 ) {
                             showa( " - delaying..." );
                             then = ComportCommander.now + faultt_clear*TPS + 1;
                             while( ComportCommander.now < then ) {
                                 check_for_pause();
                                 if( thread_kill )  return;
                                 check_for_stop_or_exit();
                                 if( thread_kill )  return;
                                 try { Thread.sleep(100); } catch( IllegalArgumentException|InterruptedException ie ) { }
                             }
                             showa( " - clearing port "+((char)('A'+p))+"..." );
                             while( true ) {
                                 a = port[p].bytesAvailable();
                                 if( a == 0 ) break;
                                 if( a > BUFSIZ ) a = BUFSIZ;
                                 port[p].readBytes( binary_buf, a );
                             }
                             showa( " - cleared" );
                             slept = 0;
                         }
                         line_number++;
                         continue;
                     }

                     // Only blen bytes are consumed; extra bytes stay in the port.
                     port[p].readBytes( recv_buf, blen );

                     // A mismatch is shown in full and, like the timeout above, either stops the
                     // run or is trapped by the fault counter.
                     if( memcmp( recv_buf, binary_buf, blen ) != SAME ) {
                         showr( compare_fail+line_number+" !" );
                         showr("Wanted="+blen+"  Got="+got);
                         show_buf( "  Rcvd=", recv_buf, blen );
                         if( faultt == UNSET ) {
                             punt();
                             return;
                         }
                         faultted = true;
                     }

                     if( faultted ) {
                         if( inuse[faultt] == INUSE_LIST || inuse[faultt] == INUSE_LOOP ) {
                             punt_line( bad_fault_ctr );
                             return;
                         }
                         showr( fault_trapped );
                         inuse[faultt] = INUSE_SET;
                         value[faultt]++;
                         if( faultt_clear != 0 ) {
                             showa( " - delaying..." );
                             then = ComportCommander.now + faultt_clear*TPS + 1;
                             while( ComportCommander.now < then ) {
                                 check_for_pause();
                                 if( thread_kill )  return;
                                 check_for_stop_or_exit();
                                 if( thread_kill )  return;
                                 try { Thread.sleep(100); } catch( IllegalArgumentException|InterruptedException ie ) { }
                             }
                             showa( " - clearing port "+((char)('A'+p))+"..." );
                             while( true ) {
                                 a = port[p].bytesAvailable();
                                 if( a == 0 ) break;
                                 if( a > BUFSIZ ) a = BUFSIZ;
                                 port[p].readBytes( binary_buf, a );
                             }
                             showa( " - cleared" );
                             slept = 0;
                         }
                         line_number++;
                         continue;
                     }

                     showa( dash_ok );
                     line_number++;
                     continue;
                 }

                 else if( cmd.equals("scanc") || cmd.equals("scan") ) {

                     // scan X timeout string reads until the expected bytes arrive as one
                     // consecutive run, discarding anything before them; unlike recv, leading
                     // bytes that don't match are allowed.
                     boolean do_csum = cmd.equals("scanc");

                     if( line_items != (do_csum?5:4) ) {
                         punt_line( wrong_num_args );
                         return;
                     }
                     if( do_csum ) {
    
                         cnam = letter_to_num_26( arg1 );
    
                         if( cnam == ERROR ) {
                             punt_line("Bad csum arg on line ");
                             return;
                         }
    
                         if( csum_alg[cnam] == UNSET ) {
                             punt_line("Using unconfigured checksum "+((char)('A'+cnam))+" on line ");
                             return;
                         }
    
                         arg1 = arg2;
                         arg2 = arg3;
                         arg3 = arg4;
                     }

                     p = port_to_num( arg1 );

                     if( p == ERROR) {
                         punt_line( bad_port_arg );
                         return;
                     }

                     if( port[p] == null ) {
                         punt_line("No hardware selected for port "+((char)('A'+p))+" at line ");
                         return;
                     }

                     if( ! port[p].isOpen() ) {
                         punt_line("Port "+((char)('A'+p))+" not open on line ");
                         return;
                     }

                     timo = varval_to_num( arg2 );

                     if( timo == BAD_INT ) return;

                     if( timo<0 ) {
                         punt_line( "Bad timeout arg on line " );
                         return;
                     }

                     blen = string2bin( arg3 );
                     if( blen == ERROR )  return;

                     if( do_csum ) {
                         csum_calc( cnam, binary_buf, blen );
                         blen += csum_place( cnam, binary_buf, blen );
                     }

                     // lead byte used to resynchronize after a mismatch
                     int stx = binary_buf[0];

                     then = ComportCommander.now + timo*TPS + 1;

                     boolean faultted = false;

                     got = 0;
                     while( true ) {

                         check_for_pause();
                         if( thread_kill )  return;

                         check_for_stop_or_exit();
                         if( thread_kill )  return;

                         a = port[p].bytesAvailable();
                         // With nothing available the loop sleeps until the deadline; at timeout
                         // recv_buf still holds the partial window built so far.
                         if( a == 0 ) {

                             if( ComportCommander.now < then ) {
                                 try { Thread.sleep(10); } catch( IllegalArgumentException|InterruptedException ie ) { }
                                 slept = 0;
                                 continue;
                             }

                             showr("Timeout occurred on line "+line_number+" !");
                             showr("At timeout, due to scanning and clearing, recv buf held "+got+" bytes" );
                             showr("Buf=");
                             show_buf( null, recv_buf, got );
                             if( faultt == UNSET ) {
                                 punt();
                                 return;
                             }
                             // Falls to the break below, leaving the loop with the fault set.
                             faultted = true;

                         } else {

                             // don't accept more bytes than expected
                             if( got+a > blen ) {
                                 // Reading no further than blen keeps bytes after a possible match
                                 // in the port.
                                 a = blen-got;
                             }

                             port[p].readBytes( aux_buf, a );
                             System.arraycopy( aux_buf, 0, recv_buf, got, a );
                             got += a;

                             // Keeps reading until a full window of blen bytes is in recv_buf.
                             if( got < blen ) continue;

                             // on mismatch, discard up to the next lead byte and keep scanning
                             if( memcmp(recv_buf,binary_buf,blen) != SAME ) {
                                 // Drops the window's first byte and everything up to the next
                                 // copy of the expected lead byte; if there is none, j ends at
                                 // blen and the window is emptied. E.g. expecting AB and receiving
                                 // AAB: window AA fails, the second A is kept, then B completes
                                 // AB.
                                 for( j=1; j<blen; j++) {
                                     if( recv_buf[j] == stx )  break;
                                 }

                                 got = blen-j;
                                 if( got>0 )  System.arraycopy( recv_buf, j, recv_buf, 0, got );
                                 continue;
                             }
                         }

                         // Reached on a match or after a timeout fault.
                         break;
                     }

                     if( faultted ) {
                         if( inuse[faultt] == INUSE_LIST || inuse[faultt] == INUSE_LOOP ) {
                             punt_line( bad_fault_ctr );
                             return;
                         }
                         showr( fault_trapped );
                         inuse[faultt] = INUSE_SET;
                         value[faultt]++;
                         if( faultt_clear != 0 ) {
                             showa( " - delaying..." );
                             then = ComportCommander.now + faultt_clear*TPS + 1;
                             while( ComportCommander.now < then ) {
                                 check_for_pause();
                                 if( thread_kill )  return;
                                 check_for_stop_or_exit();
                                 if( thread_kill )  return;
                                 try { Thread.sleep(100); } catch( IllegalArgumentException|InterruptedException ie ) { }
                             }
                             showa( " - clearing port "+((char)('A'+p))+"..." );
                             while( true ) {
                                 a = port[p].bytesAvailable();
                                 if( a == 0 ) break;
                                 if( a > BUFSIZ ) a = BUFSIZ;
                                 port[p].readBytes( binary_buf, a );
                             }
                             showa( " - cleared" );
                             slept = 0;
                         }
                         line_number++;
                         continue;
                     }

                     showa( dash_ok );
                     line_number++;
                     continue;
                 }

                 else if( cmd.equals("captc") || cmd.equals("capt") ) {

                     // capt X timeout ender receives one byte at a time into recv_buf until the
                     // ender is met, then copies the message to capt_buf for parse. Enders: len n
                     // (exactly n bytes), etx b (through byte value b), elen pos multdiv xor add
                     // and (length worked out from the byte at pos), and sdn. captc C ... also
                     // checks and removes checksum C's field.
                     boolean do_csum = cmd.equals("captc");

                     if( line_items < (do_csum?5:4) ) {
                         punt_line( too_few_args );
                         return;
                     }
                     if( do_csum ) {
    
                         cnam = letter_to_num_26( arg1 );
    
                         if( cnam == ERROR ) {
                             punt_line("Bad csum arg on line ");
                             return;
                         }
    
                         if( csum_alg[cnam] == UNSET ) {
                             punt_line("Using unconfigured checksum "+((char)('A'+cnam))+" on line ");
                             return;
                         }
    
                         // Shifts every arg left by one and reduces line_items, so the arg-count
                         // checks below apply to both forms.
                         arg1 = arg2;
                         arg2 = arg3;
                         arg3 = arg4;
                         arg4 = arg5;
                         arg5 = arg6;
                         arg6 = arg7;
                         arg7 = arg8;
                         arg8 = arg9;
                         arg9 = arg10;
                         arg10 = arg11;
                         line_items--;
                     }

                     p = port_to_num( arg1 );

                     if( p == ERROR) {
                         punt_line( bad_port_arg );
                         return;
                     }

                     if( port[p] == null ) {
                         punt_line("No hardware selected for port "+((char)('A'+p))+" at line ");
                         return;
                     }

                     if( ! port[p].isOpen() ) {
                         punt_line("Port "+((char)('A'+p))+" not open on line ");
                         return;
                     }

                     timo = varval_to_num( arg2 );

                     if( timo == BAD_INT ) return;

                     if( timo<0 ) {
                         punt_line( "Bad timeout arg on line " );
                         return;
                     }

                     // want is the length to stop at, etx the end byte, epos the 0-based index of
                     // a length byte; UNSET turns each test off.
                     int want = UNSET;
                     int etx = UNSET;
                     int epos = UNSET;

                     if( arg3.equalsIgnoreCase("sdn") ) {

                         // length is taken from the first byte
                         want = BUFSIZ;
                         // epos 1 makes the second byte received the length byte, and want stays
                         // at BUFSIZ until it is read so the length test can't fire early.
                         epos = 1;

                     } else {

                         if( line_items < 5 ) {
                             punt_line( too_few_args );
                             return;
                         }

                         int num = varval_to_num( arg4 );

                         if( num == BAD_INT ) return;

                         if( arg3.equalsIgnoreCase("etx") ) {
                             etx = num;
                             if( etx < 0 || etx > 255 ) {
                                 punt_line("ETX char must be 0-255 on line ");
                                 return;
                             }
                         } else if( arg3.equalsIgnoreCase("len") ) {
                             want = num;
                             // len accepts 1 to 1000.
                             if( want < 1  ||  want > BUFSIZ ) {
                                 punt_line("Must request 1-1000 chars on line ");
                                 return;
                             }
                         } else if( arg3.equalsIgnoreCase("elen") ) {
                             // The length is not known until the byte at position num (1-based)
                             // arrives; until then want stays at BUFSIZ.
                             want = BUFSIZ;
                             epos = num-1;
                             if( epos < 0 || epos > BUFSIZ ) {
                                 punt_line("Bad position arg specified on line ");
                                 return;
                             }
                         } else {
                             punt_line("Unrecognized ender on line ");
                             return;
                         }
                     }

                     then = ComportCommander.now + timo*TPS + 1;

                     boolean faultted = false;
                     // Remembered so a later parse fault knows which port to drain.
                     faultt_port = p;

                     // receive one byte at a time until the ender is satisfied
                     for( got=0; got<BUFSIZ; ) {

                         check_for_pause();
                         if( thread_kill )  return;

                         check_for_stop_or_exit();
                         if( thread_kill )  return;

                         // Each received byte either ends the capture or continues the loop, so
                         // the deadline check below runs only while no byte is waiting; the
                         // deadline covers the whole message, not each byte.
                         if( port[p].bytesAvailable() > 0 ) {

                             port[p].readBytes( aux_buf, 1 );
                             recv_buf[got++] = aux_buf[0];

                             // quit when wanted length is reached, or on etx char
                             if( want>0 && got>=want )  break;

                             // The etx byte itself is kept as the last byte of the capture.
                             if( etx>=0 && (aux_buf[0] & 0xff)==etx )  break;

                             // Unless this byte is the length byte, wait for more.
                             if( epos<0 || got!=epos+1 )  continue;

                             // length byte reached, compute the wanted length from it
                             want = aux_buf[0];
                             if( arg3.equalsIgnoreCase("sdn") ) {
                                 // The length byte is read as a signed byte. sdn takes its
                                 // complement's low five bits: a byte 0xF9 is -7, its complement
                                 // 6, so want is 6.
                                 want = (~want) & 0x1f;
                             } else {
                                 // elen needs multdiv, xor, add and and; they are read only when
                                 // the length byte arrives, so an error in them shows up after
                                 // data has come in.
                                 if( line_items < 9 ) {
                                     punt_line( too_few_args );
                                     return;
                                 }

                                 int multdiv = varval_to_num( arg5 );

                                 if( multdiv == BAD_INT )  return;

                                 if( multdiv < -256  ||  multdiv > 256 ) {
                                     punt_line("Multdiv arg must be -256 thru +256 on line ");
                                     return;
                                 }

                                 // Positive multdiv multiplies, negative divides and zero leaves
                                 // the byte as is. E.g. elen 2 1 0 3 255 with a second byte of 5
                                 // gives want = 5*1 ^ 0 + 3 & 255 = 8, so 8 bytes are captured in
                                 // all, length byte included.
                                 if( multdiv > 0 )  want *= multdiv;
                                 if( multdiv < 0 )  want /= -multdiv;

                                 int xormask = varval_to_num( arg6 );

                                 if( xormask == BAD_INT )  return;

                                 want ^= xormask;

                                 int addval = varval_to_num( arg7 );

                                 if( addval == BAD_INT )  return;

                                 want += addval;

                                 int andmask = varval_to_num( arg8 );

                                 if( andmask == BAD_INT )  return;

                                 want &= andmask;
                             }

                             // A length already reached, or one that came out zero or negative,
                             // ends the capture at once.
                             if( got < want )  continue;

                             break;
                         }

                         if( ComportCommander.now < then ) {
                             try { Thread.sleep(10); } catch( IllegalArgumentException|InterruptedException ie ) { }
                             slept = 0;
                             continue;
                         }

                         showr("Timeout occurred on line "+line_number+" !");

                         // The report names whichever ender was in use: etx, a known length, or
                         // the position of a length byte not yet received.
                         if( etx >= 0 ) {
                             showr("Etx="+etx+"  Got="+got);
                         } else if( got > epos ) {
                             showr("Wanted="+want+"  Got="+got);
                         } else {
                             showr("Epos="+(epos+1)+"  Got="+got);
                         }
        
                         show_buf( "  Rcvd=", recv_buf, got );

                         if( faultt == UNSET ) {
                             punt();
                             return;
                         }

                         faultted = true;
                         break;
                     }

                     if( faultted ) {
                         if( inuse[faultt] == INUSE_LIST || inuse[faultt] == INUSE_LOOP ) {
                             punt_line( bad_fault_ctr );
                             return;
                         }
                         showr( fault_trapped );
                         inuse[faultt] = INUSE_SET;
                         value[faultt]++;
                         if( faultt_clear != 0 ) {
                             showa( " - delaying..." );
                             then = ComportCommander.now + faultt_clear*TPS + 1;
                             while( ComportCommander.now < then ) {
                                 check_for_pause();
                                 if( thread_kill )  return;
                                 check_for_stop_or_exit();
                                 if( thread_kill )  return;
                                 try { Thread.sleep(100); } catch( IllegalArgumentException|InterruptedException ie ) { }
                             }
                             showa( " - clearing port "+((char)('A'+p))+"..." );
                             while( true ) {
                                 a = port[p].bytesAvailable();
                                 if( a == 0 ) break;
                                 if( a > BUFSIZ ) a = BUFSIZ;
                                 port[p].readBytes( binary_buf, a );
                             }
                             showa( " - cleared" );
                             slept = 0;
                         }
                         line_number++;
                         continue;
                     }

                     // The ender was never met before BUFSIZ bytes filled the buffer. A len or
                     // computed length of exactly BUFSIZ, or an etx as the last byte, meets it.
                     if( got >= BUFSIZ && ( got != want || got <= epos+1 ) && ( etx < 0 || (aux_buf[0] & 0xff) != etx ) ) {
                         showr("Received too many bytes from port on line "+line_number+" !");
                         if( etx >= 0 ) {
                             showr("Etx="+etx+"  Got="+got);
                         } else if( got > epos ) {
                             showr("Wanted="+want+"  Got="+got);
                         } else {
                             showr("Epos="+(epos+1)+"  Got="+got);
                         }

                         show_buf( "  Rcvd=", recv_buf, got );
    
                         if( faultt == UNSET ) {
                             punt();
                             return;
                         }
    
                         faultted = true;
                     }

                     if( faultted ) {
                         if( inuse[faultt] == INUSE_LIST || inuse[faultt] == INUSE_LOOP ) {
                             punt_line( bad_fault_ctr );
                             return;
                         }
                         showr( fault_trapped );
                         inuse[faultt] = INUSE_SET;
                         value[faultt]++;
                         if( faultt_clear != 0 ) {
                             showa( " - delaying..." );
                             then = ComportCommander.now + faultt_clear*TPS + 1;
                             while( ComportCommander.now < then ) {
                                 check_for_pause();
                                 if( thread_kill )  return;
                                 check_for_stop_or_exit();
                                 if( thread_kill )  return;
                                 try { Thread.sleep(100); } catch( IllegalArgumentException|InterruptedException ie ) { }
                             }
                             showa( " - clearing port "+((char)('A'+p))+"..." );
                             while( true ) {
                                 a = port[p].bytesAvailable();
                                 if( a == 0 ) break;
                                 if( a > BUFSIZ ) a = BUFSIZ;
                                 port[p].readBytes( binary_buf, a );
                             }
                             showa( " - cleared" );
                             slept = 0;
                         }
                         line_number++;
                         continue;
                     }

                     // Finds the checksum field in recv_buf, copies the message to capt_buf
                     // without it (or whole, for replace), recomputes the checksum over that copy
                     // and compares the text.
                     if( do_csum ) {

                         int where = csum_where[cnam];
                         int len = csum_len[cnam];
                         int put = csum_put[cnam];

                         // locate the checksum field in the received message
                         if( where <= 0 && put != CSUM_PUT_REPLACE ) {
                             // counted back from the end
                             where = got + where;
                             // A digit field is measured backwards from its last char: for AB1234
                             // with where 0, the scan counts 4 digits, so where becomes 2 and len
                             // 4. At most 15 digits are counted.
                             if( len == CSUM_LEN_DEC ) {
                                 for( len=1; len<16 && where-len > 0 && is_dec(recv_buf[where-len-1]); len++ ) { }
                             } else if( len == CSUM_LEN_HEX ) {
                                 for( len=1; len<16 && where-len > 0 && is_hex(recv_buf[where-len-1]); len++ ) { }
                             }
                             where -= len;
                         } else {
                             // Positive where is 1-based from the start; for replace, zero or
                             // negative counts from the end as in csum_place. Variable lengths are
                             // measured forwards from the field's first char.
                             if( where > 0 ) {
                                 where--;
                             } else {
                                 where = got + where;
                             }
                             if( len == CSUM_LEN_DEC ) {
                                 for( len=1; len<16 && where+len >= 0 && where+len < got && is_dec(recv_buf[where+len]); len++ ) { }
                             } else if( len == CSUM_LEN_HEX ) {
                                 for( len=1; len<16 && where+len >= 0 && where+len < got && is_hex(recv_buf[where+len]); len++ ) { }
                             }
                         }

                         // A field lying outside the received bytes is a fault, like a wrong
                         // checksum.
                         if( where<0 || where+len>got ) {
                             showr("Checksum "+((char)('A'+cnam))+" cannot be extracted on line "+line_number+" !");
                             if( etx >= 0 ) {
                                 showr("Etx="+etx+"  Got="+got);
                             } else if( got > epos ) {
                                 showr("Wanted="+want+"  Got="+got);
                             } else {
                                 showr("Epos="+(epos+1)+"  Got="+got);
                             }
                             show_buf( "  Rcvd=", recv_buf, got );
               
                             if( faultt == UNSET ) {
                                 punt();
                                 return;
                             }

                             faultted = true;
                         }

                         if( faultted ) {
                             if( inuse[faultt] == INUSE_LIST || inuse[faultt] == INUSE_LOOP ) {
                                 punt_line( bad_fault_ctr );
                                 return;
                             }
                             showr( fault_trapped );
                             inuse[faultt] = INUSE_SET;
                             value[faultt]++;
                             if( faultt_clear != 0 ) {
                                 showa( " - delaying..." );
                                 then = ComportCommander.now + faultt_clear*TPS + 1;
                                 while( ComportCommander.now < then ) {
                                     check_for_pause();
                                     if( thread_kill )  return;
                                     check_for_stop_or_exit();
                                     if( thread_kill )  return;
                                     try { Thread.sleep(100); } catch( IllegalArgumentException|InterruptedException ie ) { }
                                 }
                                 showa( " - clearing port "+((char)('A'+p))+"..." );
                                 while( true ) {
                                     a = port[p].bytesAvailable();
                                     if( a == 0 ) break;
                                     if( a > BUFSIZ ) a = BUFSIZ;
                                     port[p].readBytes( binary_buf, a );
                                 }
                                 showa( " - cleared" );
                                 slept = 0;
                             }
                             line_number++;
                             continue;
                         }

                         if( put == CSUM_PUT_REPLACE ) {

                             // message copied verbatim
                             System.arraycopy( recv_buf, 0, capt_buf, 0, got );
                             capt_got = got;

                         } else {

                             // section of msg before csum field
                             if( where > 0 ) {
                                 System.arraycopy( recv_buf, 0, capt_buf, 0, where );
                             }

                             // section of msg after csum field
                             if( where+len < got ) {
                                 System.arraycopy( recv_buf, where+len, capt_buf, where, got-where-len );
                             }

                             // E.g. got 6 with a 2-byte field at index 2: bytes 0-1 and 4-5 are
                             // joined, so capt_got is 4.
                             capt_got = got-len;
                         }

                         // compare received checksum to the calculated one
                         csum_calc( cnam, capt_buf, capt_got );
                         int clen = csum_buf.length();

                         // Counts how many leading chars of the computed text match the field. It
                         // must match completely and be exactly the field's length, so a 3-char
                         // computed text never passes against a 4-digit field.
                         for( j=0; j<clen && recv_buf[where+j] == (byte)csum_buf.charAt(j); j++ ) { }

                         if( j != clen || j != len ) {
                             showr("Checksum "+((char)('A'+cnam))+" incorrect at line "+line_number+" !");
                             if( etx >= 0 ) {
                                 showr("Etx="+etx+"  Got="+got);
                             } else if( got > epos ) {
                                 showr("Wanted="+want+"  Got="+got);
                             } else {
                                 showr("Epos="+(epos+1)+"  Got="+got);
                             }
                             show_buf( "  Rcvd=", recv_buf, got );

                             if( faultt == UNSET ) {
                                 punt();
                                 return;
                             }

                             faultted = true;
                         }

                         if( faultted ) {
                             if( inuse[faultt] == INUSE_LIST || inuse[faultt] == INUSE_LOOP ) {
                                 punt_line( bad_fault_ctr );
                                 return;
                             }
                             showr( fault_trapped );
                             inuse[faultt] = INUSE_SET;
                             value[faultt]++;
                             if( faultt_clear != 0 ) {
                                 showa( " - delaying..." );
                                 then = ComportCommander.now + faultt_clear*TPS + 1;
                                 while( ComportCommander.now < then ) {
                                     check_for_pause();
                                     if( thread_kill )  return;
                                     check_for_stop_or_exit();
                                     if( thread_kill )  return;
                                     try { Thread.sleep(100); } catch( IllegalArgumentException|InterruptedException ie ) { }
                                 }
                                 showa( " - clearing port "+((char)('A'+p))+"..." );
                                 while( true ) {
                                     a = port[p].bytesAvailable();
                                     if( a == 0 ) break;
                                     if( a > BUFSIZ ) a = BUFSIZ;
                                     port[p].readBytes( binary_buf, a );
                                 }
                                 showa( " - cleared" );
                                 slept = 0;
                             }
                             line_number++;
                             continue;
                         }

                     } else {

                         // Without a checksum the capture is copied whole.
                         System.arraycopy( recv_buf, 0, capt_buf, 0, got );
                         capt_got = got;
                     }

                     showa( dash_ok );
                     line_number++;
                     continue;
                 }

                 else if( cmd.equals("show") ) {

                     // show writes to the window and, even while show only is active, to the
                     // output file, by setting show_now around its output.
                     if( line_items < 2 ) {
                         punt_line( too_few_args );
                         return;
                     }

                     if( arg1.equalsIgnoreCase("only") ) {
                         showa( dash_ok );
                         // From now on the output file gets only show output; no command turns
                         // this off again during the run.
                         show_only = true;
                         line_number++;
                         continue;
                     }

                     if( arg1.equalsIgnoreCase("string") ) {
                         if( line_items < 3 ) {
                             punt_line( too_few_args );
                             return;
                         }
                         // Expands the string as send would, without sending anything.
                         blen = string2bin( arg2 );
                         if( blen == ERROR )  return;
                         showa( dash_ok );
                         show_now = true;
                         showr( "---> Blen="+blen );
                         show_buf( "  Buf=", binary_buf, blen );
                         show_now = false;
                         line_number++;
                         continue;
                     }

                     if( arg1.equalsIgnoreCase("chksum") ) {
                         if( line_items < 3 ) {
                             punt_line( too_few_args );
                             return;
                         }
                         cnam = letter_to_num_26( arg2 );
                         if( cnam == ERROR ) {
                             punt_line("Bad cnam arg on line ");
                             return;
                         }
                         // applied to the current binary buffer
                         csum_calc( cnam, binary_buf, blen );
                         // This adds the checksum to binary_buf and grows blen, so repeating the
                         // line inserts it again.
                         blen += csum_place( cnam, binary_buf, blen );
                         // aux_buf gets the checksum text alone so it can be shown by itself.
                         alen = csum_buf.length();
                         for( j=0; j<alen; j++ ) {
                             aux_buf[j] = (byte)csum_buf.charAt(j);
                         }
                         showa( dash_ok );
                         show_now = true;
                         showr( "---> Chksum=" );
                         show_buf( null, aux_buf, alen );
                         show_buf( "  Buf=", binary_buf, blen );
                         show_now = false;
                         line_number++;
                         continue;
                     }

                     if( arg1.equalsIgnoreCase("binbuf") ) {
                         showa( dash_ok );
                         show_now = true;
                         showr( "---> Blen="+blen );
                         show_buf( "  Buf=", binary_buf, blen );
                         show_now = false;
                         line_number++;
                         continue;
                     }

                     if( arg1.equalsIgnoreCase("auxbuf") ) {
                         showa( dash_ok );
                         show_now = true;
                         showr( "---> Alen="+alen );
                         show_buf( "  Buf=", aux_buf, alen );
                         show_now = false;
                         line_number++;
                         continue;
                     }

                     if( arg1.equalsIgnoreCase("captbuf") ) {
                         showa( dash_ok );
                         show_now = true;
                         showr( "---> Caught="+capt_got );
                         show_buf( "  Buf=", capt_buf, capt_got );
                         show_now = false;
                         line_number++;
                         continue;
                     }

                     if( arg1.equalsIgnoreCase("keepbuf") ) {
                         showa( dash_ok );
                         show_now = true;
                         showr( "---> Kept="+keep_len );
                         show_buf( "  Buf=", keep_buf, keep_len );
                         show_now = false;
                         line_number++;
                         continue;
                     }

                     if( arg1.equalsIgnoreCase("vars") ) {
                         if( line_items < 3 ) {
                             punt_line( too_few_args );
                             return;
                         }
                         showa( dash_ok );
                         show_now = true;
                         showr( "--->" );
                         for( i=2; i<line_items; i++ ) {
                             v = letter_to_num_52( line_item[i] );
                             if( v == ERROR ) {
                                 punt_line("Only vars A-Z a-z are allowed on line ");
                                 return;
                             }
                             // Only set variables can be shown; naming an unset one stops the run.
                             if( inuse[v] == INUSE_NOT ) {
                                 punt_line("Using uninitialized var \""+line_item[i]+"\" on line ");
                                 return;
                             }
                             showa( " "+value[v] );
                         }
                         show_now = false;
                         line_number++;
                         continue;
                     }

                     punt_line("Unrecognized item on line ");
                     return;
                 }

                 else if( cmd.equals("chksum") ) {

                     // chksum name alg start end xor add and fmt put where len defines a checksum
                     // name once per run. csum_calc sums from byte start up to end bytes before
                     // the message end, applies xor, add and the and mask, then formats with fmt;
                     // put, where and len tell csum_place and captc where the text goes.
                     if( line_items < 12 ) {
                         punt_line( too_few_args );
                         return;
                     }

                     // Only the first char of the name is used, so Alpha defines checksum A.
                     cnam = tolower( arg1.charAt(0) ) - 'a';

                     if( cnam<0 || cnam>25 ) {
                         punt_line("Bad chksum <name> arg on line ");
                         return;
                     }

                     // A second definition of the same name is refused.
                     if( csum_alg[cnam] != UNSET ) {
                         punt_line("Checksum "+((char)('A'+cnam))+" already configured before line ");
                         return;
                     }

                     if( arg2.equalsIgnoreCase("sum") ) {
                         csum_alg[cnam] = CSUM_ALG_SUM;
                     } else if( arg2.equalsIgnoreCase("sumc") ) {
                         csum_alg[cnam] = CSUM_ALG_SUMC;
                     } else if( arg2.equalsIgnoreCase("sumn") ) {
                         csum_alg[cnam] = CSUM_ALG_SUMN;
                     } else if( arg2.equalsIgnoreCase("xor") ) {
                         csum_alg[cnam] = CSUM_ALG_XOR;
                     } else if( arg2.equalsIgnoreCase("crc32") ) {
                         csum_alg[cnam] = CSUM_ALG_CRC32;
                     } else {
                         // any other number is a multiplier for the nibble hash
                         csum_alg[cnam] = varval_to_num( arg2 );
                         if( csum_alg[cnam] == BAD_INT )  return;
                     }

                     csum_start[cnam] = varval_to_num( arg3 );
                     if( csum_start[cnam] == BAD_INT )  return;

                     csum_end[cnam] = varval_to_num( arg4 );
                     if( csum_end[cnam] == BAD_INT )  return;

                     csum_xor[cnam] = varval_to_num( arg5 );
                     if( csum_xor[cnam] == BAD_INT )  return;

                     csum_add[cnam] = varval_to_num( arg6 );
                     if( csum_add[cnam] == BAD_INT )  return;

                     csum_and[cnam] = varval_to_num( arg7 );
                     if( csum_and[cnam] == BAD_INT )  return;

                     csum_where[cnam] = varval_to_num( arg10 );
                     if( csum_where[cnam] == BAD_INT )  return;

                     // fmt is kept as a Java format string; since tokens are split on blanks it
                     // cannot contain a space.
                     csum_fmt[cnam] = arg8;

                     if( arg9.equalsIgnoreCase("insert") ) {
                         csum_put[cnam] = CSUM_PUT_INSERT;
                     } else if( arg9.equalsIgnoreCase("replace") ) {
                         csum_put[cnam] = CSUM_PUT_REPLACE;
                     } else {
                         punt_line("Bad chksum <put> arg on line ");
                         return;
                     }

                     if( arg11.equalsIgnoreCase("dec") ) {
                         csum_len[cnam] = CSUM_LEN_DEC;
                     } else if( arg11.equalsIgnoreCase("hex") ) {
                         csum_len[cnam] = CSUM_LEN_HEX;
                     } else {
                         // A number here is a fixed field length, used when captc extracts the
                         // received checksum.
                         csum_len[cnam] = varval_to_num( arg11 );
                         if( csum_len[cnam] == BAD_INT )  return;
                     }

                     showa( dash_ok );
                     line_number++;
                     continue;
                 }

                 else if( cmd.equals("set") ) {
        
                     // set captbuf string puts the expanded string into capt_buf as if it had been
                     // captured; set V value assigns a variable.
                     if( line_items < 3 ) {
                         punt_line( too_few_args );
                         return;
                     }
        
                     if( arg1.equalsIgnoreCase("captbuf") ) {
        
                         blen = string2bin( arg2 );
        
                         if( blen == ERROR )  return;
        
                         // copy to capture buffer
                         System.arraycopy( binary_buf, 0, capt_buf, 0, blen );
                         capt_got = blen;
        
                         showa( dash_ok );
                         line_number++;
                         continue;    
                     }
        
                     v = letter_to_num_52( arg1 );
        
                     if( v == ERROR ) {
                         punt_line("Unrecognized item on line ");
                         return;
                     }
        
                     value[v] = varval_to_num( arg2 );
        
                     if( value[v] == BAD_INT )  return;
        
                     // A loop or list variable keeps its state; only an unset one becomes SET.
                     if( inuse[v]  == INUSE_NOT ) {
                         inuse[v] = INUSE_SET;
                     }
        
                     showa( dash_ok );
                     line_number++;
                     continue;
                 }

                 else if( cmd.equals("match") ) {
        
                     // match V mask string ORs mask into V when the bytes kept by the last parse
                     // equal the expanded string exactly; otherwise V is unchanged. E.g. after
                     // parse kept OK, match R 1 OK sets bit 0 of R.
                     if( line_items != 4 ) {
                         punt_line( wrong_num_args );
                         return;
                     }
        
                     v = letter_to_num_52( arg1 );
        
                     if( v == ERROR ) {
                         punt_line("Bad var on line ");
                         return;
                     }
        
                     // Requires an ordinary set variable, not a loop or list one or an unset one.
                     if( inuse[v] != INUSE_SET ) {
                         punt_line("Uninitialized or unavailable var \""+arg1+"\" on line ");
                         return;
                     }
        
                     int ormask = varval_to_num( arg2 );
        
                     if( ormask == BAD_INT )  return;
        
                     blen = string2bin( arg3 );
        
                     if( blen == ERROR )  return;
        
                     // OR the mask into the var if the kept data matches
                     if( (blen == keep_len) && (memcmp(binary_buf,keep_buf,blen) == SAME) ) {
                         showa( " - match" );
                         value[v] |= ormask;
                     }
        
                     showa( dash_ok );
                     line_number++;
                     continue;
                 }

                 else if( cmd.equals("parse") ) {
        
                     // parse pattern checks capt_buf against the pattern; a mismatch is a fault
                     // like a failed receive, trapped or fatal, and the port drained is the one of
                     // the latest capt.
                     if( line_items != 2 ) {
                         punt_line( wrong_num_args );
                         return;
                     }
        
                     if( capt_got == 0 ) {
                         showr("Cannot parse empty capt buf on line " + line_number + " !" );
                         if( faultt != UNSET ) {
                             if( inuse[faultt] == INUSE_LIST || inuse[faultt] == INUSE_LOOP ) {
                                 punt_line( bad_fault_ctr );
                                 return;
                             }
                             // faultt_port is set only by capt, so trapping a parse fault needs a
                             // capt earlier in the run.
                             if( faultt_port == UNSET ) {
                                 punt_line("Cannot trap a parse error when no capture occurred, on line ");
                                 return;
                             }
                             showr( fault_trapped );
                             inuse[faultt] = INUSE_SET;
                             value[faultt]++;
                             if( faultt_clear != 0 ) {
                                 showa( " - delaying..." );
                                 then = ComportCommander.now + faultt_clear*TPS + 1;
                                 while( ComportCommander.now < then ) {
                                     check_for_pause();
                                     if( thread_kill )  return;
                                     check_for_stop_or_exit();
                                     if( thread_kill )  return;
                                     try { Thread.sleep(100); } catch( IllegalArgumentException|InterruptedException ie ) { }
                                 }
                                 showa( " - clearing port "+((char)('A'+faultt_port))+"..." );

                                 // clear the port of the last capture
                                 while( true ) {
                                     a = port[faultt_port].bytesAvailable();
                                     if( a == 0 ) break;
                                     if( a > BUFSIZ ) a = BUFSIZ;
                                     port[faultt_port].readBytes( binary_buf, a );
                                 }

                                 showa( " - cleared" );
                                 slept = 0;
                             }

                             line_number++;
                             continue;

                         } else {
                             punt();
                             return;
                         }
                     }
        
                     // parse returns 0 on a match, ERROR on a mismatch, and KILL after it has
                     // punted on a bad pattern, which the thread_kill test catches first.
                     j = parse( arg1 );

                     if( thread_kill )  return;

                     if( j != 0 ) {
                         if( faultt != UNSET ) {
                             if( inuse[faultt] == INUSE_LIST || inuse[faultt] == INUSE_LOOP ) {
                                 punt_line( bad_fault_ctr );
                                 return;
                             }
                             if( faultt_port == UNSET ) {
                                 punt_line("Cannot trap a parse error when no capture occurred, on line ");
                                 return;
                             }
                             showr( fault_trapped );
                             inuse[faultt] = INUSE_SET;
                             value[faultt]++;
                             if( faultt_clear != 0 ) {
                                 showa( " - delaying..." );
                                 then = ComportCommander.now + faultt_clear*TPS + 1;
                                 while( ComportCommander.now < then ) {
                                     check_for_pause();
                                     if( thread_kill )  return;
                                     check_for_stop_or_exit();
                                     if( thread_kill )  return;
                                     try { Thread.sleep(100); } catch( IllegalArgumentException|InterruptedException ie ) { }
                                 }
                                 showa( " - clearing port "+((char)('A'+faultt_port))+"..." );

                                 // clear the port of the last capture
                                 while( true ) {
                                     a = port[faultt_port].bytesAvailable();
                                     if( a == 0 ) break;
                                     if( a > BUFSIZ ) a = BUFSIZ;
                                     port[faultt_port].readBytes( binary_buf, a );
                                 }

                                 showa( " - cleared" );
                                 slept = 0;
                             }

                             line_number++;
                             continue;

                         } else {
                             punt();
                             return;
                         }
                     }
        
                     showa( dash_ok );
                     line_number++;
                     continue;
                 }

                 else if( cmd.equals("math") ) {

                     // math evaluates the rest of the line as RPN; errors inside have already
                     // punted, so thread_kill is tested.
                     math();

                     if( thread_kill )  return;
        
                     showa( dash_ok );
                     line_number++;
                     continue;
                 }

                 else if( cmd.equals("beep") ) {
                     Toolkit.getDefaultToolkit().beep();

                     showa( dash_ok );
                     line_number++;
                     continue;
                 }

                 else if( cmd.equals("vars") ) {
                     // vars 52 makes lower-case letters variables 26-51; vars 26 folds them onto
                     // A-Z. Stored values stay in place, so a b set under vars 52 is not reachable
                     // as B afterwards.
                     if( line_items != 2 ) {
                         punt_line( wrong_num_args );
                         return;
                     }

                     if( arg1.equalsIgnoreCase("26") ) {
                         vars52 = false;

                     } else if( arg1.equalsIgnoreCase("52") ) {
                         vars52 = true;
                     } else {
                         punt_line("Bad arg on line ");
                         return;
                     }
    
                     showa( dash_ok );
                     line_number++;
                     continue;
                 }

                 else if( cmd.equals("break") ) {
                     // break X baud byte sends one byte at another baud rate and then restores the
                     // old rate; a zero byte at a rate lower than the line's holds the line low
                     // for longer than one normal byte.
                     if( line_items != 4 ) {
                         punt_line( wrong_num_args );
                         return;
                     }

                     p = port_to_num( arg1 );
        
                     if( p == ERROR) {
                        punt_line( bad_port_arg );
                        return;
                     }
    
                     if( port[p] == null ) {
                         punt_line("No hardware selected for port "+((char)('A'+p))+" at line ");
                         return;
                     }
    
                     if( ! port[p].isOpen() ) {
                         punt_line("Port "+((char)('A'+p))+" not open on line ");
                         return;
                     }
    
                     int baud = varval_to_num( arg2 );
        
                     if( baud<75 || baud>2000000 ) {
                        punt_line("Bad baud rate on line ");
                        return;
                     }

                     int oldbaud = port[p].getBaudRate();
    
                     boolean detect = arg3.equalsIgnoreCase("detect");
                     if( detect ) {
                         punt_line("Break detection not implemented at line ");
                         return;
                     }

                     int byt = varval_to_num( arg3 );
                     if( byt<0 || byt>255 ) {
                        punt_line("Bad byte arg on line ");
                        return;
                     }

                     // a break is sent as one byte at a different baud rate
                     aux_buf[0] = (byte)byt;
                     alen=0;

                     try { Thread.sleep(5); } catch( IllegalArgumentException|InterruptedException ie ) { }
                     slept = 0;
    
                     port[p].setBaudRate( baud );
                     k = port[p].writeBytes( aux_buf, 1 );
                     port[p].setBaudRate( oldbaud );

                     if( k != 1 ) {
                         punt_line( "Error writing to port "+((char)('A'+p))+" on line " );
                         return;
                     }
    
                     showa( dash_ok );
                     line_number++;
                     continue;
                 }

                 else {
                     punt_line("Command not recognized on line ");
                     return;
                 }
             }

          }

    }


      // status control functions

      void set_status( int newstat ) {

          // getAndSet reports the state it replaced. If that was STOPPING, STOPPING is swapped
          // back in and that second swap's result is then tested for EXIT, so an exit arriving
          // between the two swaps is kept too. E.g. set_status(STATUS_RUNNING) while STOPPING is
          // pending ends with STOPPING, which check_for_stop_or_exit then acts on.
          int oldstat = ComportCommander.status.getAndSet( newstat );

          // a pending stop or exit request is never overwritten
          if( oldstat==STATUS_STOPPING )
              oldstat = ComportCommander.status.getAndSet( STATUS_STOPPING );

          if( oldstat==STATUS_EXIT )
              ComportCommander.status.set( STATUS_EXIT );

          // The window's status display is refreshed after every change.
          ComportCommander.update_status();
      }

      /**
       * Blocks while a pause is in effect: only a PAUSING state starts it, and it returns when the
       * state becomes CONTINUING or when a stop or exit punts, so callers must test thread_kill
       * afterwards.
       */
      void check_for_pause(  ) {

          if( ComportCommander.status.get() != STATUS_PAUSING )   return;

          // Returns without touching the status, so a PAUSING request made while ignored is acted
          // on at the first check after pause allow, if it is still pending.
          if( pause_ignore ) return;

          set_status( STATUS_PAUSED );

          showr("User pressed Pause button");
          showr("---> Press Continue button to proceed...");

          while( true ) {

              // check for pause release
              if( ComportCommander.status.get() == STATUS_CONTINUING ) {
                  showr("User pressed Continue button");
                  set_status( STATUS_RUNNING );
                  return;
              }

              // if user said STOP, or EXIT, then stop waiting
              check_for_stop_or_exit();
              if( thread_kill )  return;

              try { Thread.sleep(100); } catch( IllegalArgumentException|InterruptedException ie ) { }
          }

      }

      /**
       * Does not stop the thread itself: it punts, which sets thread_kill, and every caller
       * returns on that flag. After a stop punt the state is IDLE, so the exit test below no
       * longer matches.
       */
      void check_for_stop_or_exit(  ) {

          if( ComportCommander.status.get() == STATUS_STOPPING ) {
              showr("User pressed Stop button");
              punt();
          }

          if( ComportCommander.status.get() == STATUS_EXIT ) {
              showr("User pressed Exit button");
              punt();
          }

      }

      void punt_line( String msg ) {

          showr( msg + line_number + " !" );

          punt();

      }

      /**
       * Ends the run: closes the script file, the output file (after its own closing line is
       * logged) and open ports, then sets the status to IDLE. If the state replaced was EXIT,
       * System.exit ends the program here. The thread itself keeps going until its caller returns
       * on thread_kill.
       */
      void punt() {

          close_script_file();
          close_output_file();
          close_ports();

          if( ComportCommander.status.getAndSet( STATUS_IDLE ) == STATUS_EXIT )
              System.exit(0);

          ComportCommander.update_status();

          showr("Run thread exited");
        
          // Set last, after files, ports and the shared status have been dealt with.
          thread_kill = true;
      }

      // show on a new line, with a timestamp in the output file
      void showr( String s ) {

          // trim top lines from the text area when it grows beyond the limit
          if( ComportCommander.show_area.getLineCount() > 210 ) {
              // Past 210 lines, the first 10 are removed before appending, keeping the area at
              // about 200 lines.
              int offset = 0;
              // If the offset lookup fails, offset 0 removes nothing.
              try { offset = ComportCommander.show_area.getLineStartOffset( 10 ); } catch( BadLocationException ble ) { }
              ComportCommander.show_area.replaceRange( null, 0, offset );
          }

          // The leading blank indents every line in the window.
          ComportCommander.show_area.append( "\n ");
          ComportCommander.show_area.append( s );

          if (output_file==null) 
              return;

          // show only suppresses the file copy except while a show command has show_now on; the
          // window always gets the text.
          if( show_only  &&  ! show_now )  
              return;

          Calendar c = Calendar.getInstance();
          // Each file line starts with CRLF and a local year-month-day hour:minute:second stamp.
          String stamp = String.format("\r\n%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS ",c);
          try { output_file.writeBytes( stamp+s );
          } catch( IOException ioe ){ 
              drop_output_file(); }
      }

      // append to the current line
      void showa( String s ) {

          // Appends to the current line; unlike showr it neither trims the area nor adds a
          // timestamp.
          ComportCommander.show_area.append( s );

          if (output_file==null) 
              return;

          if( show_only  &&  ! show_now )  
              return;

          try { output_file.writeBytes( s );
          } catch( IOException ioe ){ 
              drop_output_file(); }
      }

      // show buffer as text, or as hex if any byte is not printable
      void show_buf( String msg, byte buf[], int len ) {

          int j;

          if( msg != null )  showa( msg );
        
          for( j=0; j<len; j++ ) {
              // Any byte below space other than CR and LF, or 127, switches the whole buffer to
              // hex; bytes 0x80-0xFF count too, since byte is signed and they are negative. %X on
              // a Byte prints its unsigned 8-bit value, so bytes 02 41 show as \02\41 and 0xFF as
              // \FF.
              if( buf[j]<SPC && buf[j]!=CR && buf[j]!=LF || buf[j]>=127 ) {
                 for( j=0; j<len; j++ )  showa( String.format("\\%02X",buf[j]) );
                 return;
              }    
          }
        
          // All printable: shown as text with CR and LF written as \r and \n, e.g. O K CR LF shows
          // as OK\r\n.
          for( j=0; j<len; j++ ) {
              if(buf[j]==CR) {
                  showa("\\r");
              } else if(buf[j]==LF) {
                  showa("\\n");
              } else {
                  showa(""+(char)buf[j]);
              }
          }
      }

      void close_script_file() {
          // Calling it again does nothing because the field is nulled.
          if( script_file != null ) {
              showr("Closing script file");
              try { script_file.close(); } catch( IOException ioe ) { }
              script_file = null;
          }
      }

      void close_output_file() {
          // The closing line is logged first, while the file is still open, so it lands in the
          // file.
          if( output_file != null ) {
              showr("Closing output file");
              drop_output_file();
          }
      }

      // A failed write closes the file with no message, as showr would write to it again. So a
      // failed "Closing output file" line has already dropped it.
      void drop_output_file() {
          if( output_file != null ) try { output_file.close(); } catch( IOException ioe ) { }
          output_file = null;
      }

      void close_ports() {
          for( int p=0; p<PORTS; p++ ) {
              // Ports never opened are skipped; the references stay in port.
              if( port[p] == null  ||  ! port[p].isOpen() ) {
                  continue;
              }
              showr("Closing comport "+((char)('A'+p)) );
              port[p].closePort();
          }
      }

      // return 0 thru 25 for A-Z or a-z
      int letter_to_num_26( String s ) {
          // Case-insensitive A-Z for checksum names; anything but a single letter gives ERROR with
          // no message, so callers report it.
          if( s == null || s.length() != 1 ) {
              return ERROR;
          } else {
              int c = tolower( s.charAt(0) );
              if( c<'a'|| c>'z' ) {
                  return ERROR;
              }
              return c-'a';
          }
      }

      // return 0 thru 51 for A-Za-z
      int letter_to_num_52( String s ) {
          // With vars 26 any char at or above 'a' is shifted down by 32 first, so b and B are both
          // 1; with vars 52, b is 27. Only single chars are accepted.
          if( s == null || s.length() != 1 ) {
              return ERROR;
          } else {
              int c = s.charAt(0);
              if( ! vars52 ) {
                  if( c>='a' ) {
                      c -= 'a'-'A';
                  }
              }
              if( c>='A' && c<='Z' ) {
                  return c - 'A';
              } else if( c>='a' && c<='z' ) {
                  return 26 + c - 'a';
              }
              return ERROR;
          }
      }

      // return 0 thru 7 for A-H
      int port_to_num( String s ) {
          // A-H in either case give 0-7; other input gives ERROR with no message.
          if( s == null || s.length() != 1 ) {
              return ERROR;
          } else {
              int c = tolower( s.charAt(0) );
              if( c<'a'|| c>'h' ) {
                  return ERROR;
              }
              return c-'a';
          }
      }

      // value of a var, "capt" or a decimal number; BAD_INT after a script error
      int varval_to_num( String s ) {

          // Resolves in order: null, the word capt, a six-char word starting with break, a
          // single-letter variable, then a decimal integer. Each failure punts and returns
          // BAD_INT, so callers only return.
          if( s == null ) {
              punt_line("Missing arg on line ");
              return BAD_INT;
          }

          if( s.equalsIgnoreCase("capt") ) return capt_got;

          // Six-char words starting with break are refused outright.
          if( s.length() == 6 ) {
              if( s.substring(0,5).equalsIgnoreCase("break") ) {
                  punt_line("Break not supported on line ");
                  return BAD_INT;
              }
          }

          // A single digit is not a letter, so it falls through to the number parse, e.g. 5 gives
          // 5.
          if( s.length() == 1 ) {
              int v = letter_to_num_52( s );
              if( v != ERROR ) {
                  if( inuse[v] == INUSE_NOT ) {
                      punt_line("Using uninitialized var \""+s+"\" on line ");
                      return BAD_INT;
                  } else return value[v];
              }
          }

          // parseInt accepts an optional sign, so -12 and +12 work; hex digits do not.
          try { return Integer.parseInt( s ); }
          catch( NumberFormatException nfe ) {
              punt_line("Bad value arg on line ");
              return BAD_INT;
          }
      }

      // ASCII lower case
      int tolower( int c ) {

          // ASCII only; every other char, including ones above 127, comes back unchanged.
          if( c>='A' && c<='Z' ) {
              c += 'a'-'A';
          }

          return c;
      }

      boolean is_dec( int c ) {
          if( c>='0'  &&  c<='9' ) return true;
          return false;
      }

      boolean is_hex( int c ) {
          if( (c>='0' && c<='9') ||
              (c>='A' && c<='F') ||
              (c>='a' && c<='f') ) return true;
          return false;
      }

      boolean is_base36( int c ) {
          // Used by parse's \< and \> moves, whose one-char count can be 0 to 35.
          if( (c>='0' && c<='9') ||
              (c>='A' && c<='Z') ||
              (c>='a' && c<='z') ) return true;
          return false;
      }

      // digit value, letters continue from 10 up to 35
      int hex_to_num( int c ) {

          // Any char that is not 0-9 or a letter gives 0, so callers check with is_hex or
          // is_base36 first.
          if( c>='0'  &&  c<='9' ) {
              return c-'0';
          }

          if( c>='A'  &&  c<='Z' ) {
              return c-'A'+10;
          }

          if( c>='a'  &&  c<='z' ) {
              return c-'a'+10;
          }

          return 0;
      }

      int label_lookup( String s ) {

          // Linear, case-insensitive search over the defined labels; returns the slot index, not
          // the line, or ERROR.
          for( int j=0; j<labels; j++ ) {
              if( s.equalsIgnoreCase(label_name[j]) ) {
                  return j;
              }
          }
          return ERROR;
      }

      /**
       * Evaluates line_item[p], [p+1], [p+2] as operand, operator, operand and returns TRUE or
       * FALSE, or ERROR after punting on a bad operand or operator. Both operands are read before
       * the operator is checked.
       */
      int compare( int p ) {

          int n1 = varval_to_num( line_item[p+0] );

          if( n1 == BAD_INT )  return ERROR;

          int n2 = varval_to_num( line_item[p+2] );

          if( n2 == BAD_INT )  return ERROR;

          String op = line_item[p+1] ;

          if( op.equals(">")  ) return (n1 > n2) ? TRUE : FALSE;
          if( op.equals(">=") ) return (n1 >= n2)? TRUE : FALSE;
          if( op.equals("<")  ) return (n1 < n2) ? TRUE : FALSE;
          if( op.equals("<=") ) return (n1 <= n2)? TRUE : FALSE;
          if( op.equals("==") ) return (n1 == n2)? TRUE : FALSE;
          if( op.equals("!=") ) return (n1 != n2)? TRUE : FALSE;

          punt_line("Bad operator on line ");
          return ERROR;
      }

      // expand a string with escape sequences into binary_buf, returns its length
      int string2bin( String s ) {

          int v;
          String fmt, buf;

          int slen = s.length();
          if( slen == 0 ) {
              punt_line("Empty string at line ");
              return ERROR;
          }

          int sptr=0;
          int blen=0;

          nextchar:
              while( true ) {

                  // Ends normally when the source is used up; the result is in binary_buf from 0
                  // to blen-1.
                  if( sptr >= slen ) return blen;

                  // Checked before each source char, so one last expansion can end a few bytes
                  // past BUFSIZ, inside the 20 extra bytes of the buffer.
                  if( blen > BUFSIZ ) {
                      punt_line("Expanded string too long on line ");
                      return ERROR;
                  }

                  int c = s.charAt(sptr++);

                  // Ordinary chars are stored as their low 8 bits.
                  if( c != '\\' ) {
                      binary_buf[blen++] = (byte)c;
                      continue nextchar;
                  }

                  // last char in string is escape
                  if( sptr >= slen ) break nextchar;

                  int c1 = tolower( s.charAt(sptr++) );

                  if( c1 == 'r' ) {
                      binary_buf[blen++] = CR;
                      continue nextchar;
                  }

                  if( c1 == 'n' ) {
                      binary_buf[blen++] = LF;
                      continue nextchar;
                  }

                  if( c1 == 's' ) {
                      binary_buf[blen++] = SPC;
                      continue nextchar;
                  }

                  if( sptr >= slen ) break nextchar;
                  int c2 = tolower( s.charAt(sptr++) );

                  // escape followed by two hex digits
                  if( is_hex(c1) && is_hex(c2) ) {
                      // Hex digits win, and the selector letters are not hex: \0D gives byte 13
                      // and \ff gives 255.
                      binary_buf[blen++] = (byte)(16*hex_to_num(c1) + hex_to_num(c2));
                      continue nextchar;
                  }
          
                  // otherwise: byte select, format, var name
                  if( sptr >= slen ) break nextchar;
                  // A three-char escape: selector, format, variable. With A = 4660 (0x1234), \v4A
                  // gives 4660, \hbA gives 12 (high byte as two hex digits), \lxA gives the single
                  // byte 0x34, and \v9A gives 000004660.
                  int c3 = s.charAt(sptr++);

                  // With vars 26 a lower-case variable letter names the upper-case one.
                  if( ! vars52 && c3>='a' ) {
                      c3 -= 'a'-'A';
                  }

                  if( c3>='A' && c3<='Z' ) {
                      v = c3-'A';
                  } else if( c3>='a' && c3<='z' ) {
                      v = c3-'a'+26;
                  } else {
                      break nextchar;
                  }

                  if( inuse[v] == INUSE_NOT ) {
                      c = (v<26)?(('A'+v)):( 'a'+v-26 );
                      punt_line("Escape sequence uses uninitialized var \""+
                                ((char)c)+"\" on line ");
                      return ERROR;
                  }

                  int val = value[v];

                  // l, h, u and x pick bytes 0 to 3 of the value; v keeps the whole value.
                  if( c1 == 'l' ) {
                      val = 0xFF & (val >> 0);
                  } else if( c1 == 'h' ) {
                      val = 0xFF & (val >> 8);
                  } else if( c1 == 'u' ) {
                      val = 0xFF & (val >> 16);
                  } else if( c1 == 'x' ) {
                      val = 0xFF & (val >> 24);
                  } else if( c1 != 'v' ) {
                      break nextchar;
                  }
      
                  // Digits 1-9 give decimal zero-padded to that width, a-h give hex zero-padded to
                  // widths 1-8; a wider value is written in full, never cut.
                  if( c2 == '1' ) fmt = "%d";
                  else if( c2 == '2' ) fmt = "%02d";
                  else if( c2 == '3' ) fmt = "%03d";
                  else if( c2 == '4' ) fmt = "%04d";
                  else if( c2 == '5' ) fmt = "%05d";
                  else if( c2 == '6' ) fmt = "%06d";
                  else if( c2 == '7' ) fmt = "%07d";
                  else if( c2 == '8' ) fmt = "%08d";
                  else if( c2 == '9' ) fmt = "%09d";
                  else if( c2 == 'a' ) fmt = "%X";
                  else if( c2 == 'b' ) fmt = "%02X";
                  else if( c2 == 'c' ) fmt = "%03X";
                  else if( c2 == 'd' ) fmt = "%04X";
                  else if( c2 == 'e' ) fmt = "%05X";
                  else if( c2 == 'f' ) fmt = "%06X";
                  else if( c2 == 'g' ) fmt = "%07X";
                  else if( c2 == 'h' ) fmt = "%08X";
                  else if( c2 == 'z' ) fmt = ".0";  // handled separately below
        
                  // raw byte
                  else if( c2 == 'x' ) {
                      binary_buf[blen++] = (byte)val;
                      continue nextchar;
                  }
        
                  else {
                      break nextchar;
                  }

                  // z repeats ".0" val times
                  if( c2 == 'z' ) {

                      // \vzA with A = 3 gives .0.0.0; counts over 500 are refused and the length
                      // is checked before writing.
                      if( val<0 || val>500 ) {
                          c = (v<26)?(('A'+v)):( 'a'+v-26 );
                          punt_line("Illegal value in var \""+((char)c)+"\" on line ");
                          return ERROR;
                      }

                      if( blen+val*2 > BUFSIZ ) {
                          punt_line("Expanded string too long on line ");
                          return ERROR;
                      }

                      for( c=0; c<val; c++ ) {
                          binary_buf[blen++] = '.';
                          binary_buf[blen++] = '0';
                      }

                  } else {

                      buf = String.format( fmt, val );

                      for( c=0; c<buf.length(); c++ ) {
                          binary_buf[blen++] = (byte)buf.charAt(c);
                      }

                  }
              }

          // Reached on any unknown escape, bad variable letter, or escape cut off by the end of
          // the string.
          punt_line( bad_esc_seq );
          return ERROR;
      }

      // match capt_buf against a pattern
      // returns 0 if matches, ERROR on mismatch, KILL after a script error
      int parse( String par ) {

          int j,c,c1,c2,c3,c4,chr,newptr,cptr,pptr,plen,dir,v;
          int    val;
          long   vall;
          String fmt, buf;

          // pptr walks the pattern and cptr the captured bytes; kptr is the start of an open keep
          // range, or -1. keep_buf is emptied on each call, so match sees only what this parse
          // kept.
          pptr=0;
          cptr=0;
          int kptr=-1;
          keep_len=0;
          plen = par.length();

          while( true ) {

              // Using up the whole pattern means a match; bytes after cptr in the capture need not
              // be matched.
              if( pptr>=plen ) return SAME;

              c = par.charAt(pptr++);

              // A mismatch only prints the start of its message and breaks out; the code after the
              // loop adds the line number and shows where in the capture it happened.
              if( c != '\\' ) {
                  // plain chars must match exactly
                  if( cptr<capt_got && capt_buf[cptr]==c ) { cptr++;  continue;  }
                  showr( compare_fail );
                  break;
              }

              if( pptr>=plen ) {
                  punt_line( bad_esc_seq );
                  return KILL;
              }

              chr = UNSET;
              c1 = tolower(par.charAt(pptr++));

              // \r, \n, \s and \HH each match one byte at cptr.
              if(  c1 == 'r' ) chr = CR;
              if(  c1 == 'n' ) chr = LF;
              if(  c1 == 's' ) chr = SPC;

              if(  is_hex(c1) ) {
                  if( pptr >= plen ) {
                      punt_line( bad_esc_seq );
                      return KILL;
                  }

                  c2 = tolower( par.charAt(pptr++) );
                  if( !is_hex(c2) ) {
                      punt_line( bad_esc_seq );
                      return KILL;
                  }

                  chr = 16*hex_to_num(c1) + hex_to_num(c2);
              }

              if( chr != UNSET ) {
                  if( cptr<capt_got && capt_buf[cptr]==(byte)chr )  { cptr++;  continue;  }
                  showr( compare_fail );
                  break;
              }

              // Value match with selector, format and variable as in string2bin, e.g. \v3A with A
              // = 7 needs 007 at cptr.
              if( c1 == 'l' || c1 == 'h' || c1 == 'u' || c1 == 'x' || c1 == 'v' ) {

                  if( pptr+1 >= plen ) {
                      punt_line( bad_esc_seq );
                      return KILL;
                  }

                  // base 10 width 1-9, base 16 width a-h, x raw byte, z special
                  c2 = tolower( par.charAt(pptr++) );

                  // Allowed formats are 1-9, a-h, x and z.
                  if( c2<'1' || (c2>'9' && c2<'a') || (c2>'h' && c2!='x' && c2!='z') ) {
                      punt_line( bad_esc_seq );
                      return KILL;
                  }

                  c3 = par.charAt(pptr++);

                  if( ! vars52 && c3>='a' ) {
                      c3 -= 'a'-'A';
                  }

                  if( c3>='A' && c3<='Z' ) {
                      v = c3-'A';
                  } else if( c3>='a' && c3<='z' ) {
                      v = c3-'a'+26;
                  } else {
                      punt_line( bad_esc_seq );
                      return KILL;
                  }

                  if( inuse[v] == INUSE_NOT ) {
                      c = (v<26)?(('A'+v)):( 'a'+v-26 );
                      punt_line("Escape sequence uses uninitialized var \""+
                                ((char)c)+"\" on line ");
                      return KILL;
                  }

                  val = value[v];

                  if( c1 == 'l' ) val = 0xFF & (val >> 0);
                  else if( c1 == 'h' ) val = 0xFF & (val >> 8);
                  else if( c1 == 'u' ) val = 0xFF & (val >> 16);
                  else if( c1 == 'x' ) val = 0xFF & (val >> 24);
        
                  if( c2 == '1' ) fmt = "%d";
                  else if( c2 == '2' ) fmt = "%02d";
                  else if( c2 == '3' ) fmt = "%03d";
                  else if( c2 == '4' ) fmt = "%04d";
                  else if( c2 == '5' ) fmt = "%05d";
                  else if( c2 == '6' ) fmt = "%06d";
                  else if( c2 == '7' ) fmt = "%07d";
                  else if( c2 == '8' ) fmt = "%08d";
                  else if( c2 == '9' ) fmt = "%09d";
                  else if( c2 == 'a' ) fmt = "%X";
                  else if( c2 == 'b' ) fmt = "%02X";
                  else if( c2 == 'c' ) fmt = "%03X";
                  else if( c2 == 'd' ) fmt = "%04X";
                  else if( c2 == 'e' ) fmt = "%05X";
                  else if( c2 == 'f' ) fmt = "%06X";
                  else if( c2 == 'g' ) fmt = "%07X";
                  else if( c2 == 'h' ) fmt = "%08X";

                  else if( c2 == 'x' ) {

                      // raw byte match
                      if( cptr<capt_got && capt_buf[cptr] == (byte)val ) { cptr++;  continue; }
                      showr( compare_fail );
                      break;
                  }

                  else if( c2 == 'z' ) {

                      if( val<0 || val>500 ) {
                          c = (v<26)?(('A'+v)):( 'a'+v-26 );
                          punt_line("Format Z cannot use the value in var \""+((char)c)+"\" on line ");
                          return KILL;
                      }

                      // Needs val consecutive .0 pairs; val 0 matches nothing and always succeeds.
                      for( j=0; j<val && cptr+1<capt_got && capt_buf[cptr]=='.' && capt_buf[cptr+1]=='0'; j++ )  cptr+=2; 

                      if( j >= val ) continue;

                      showr( compare_fail );
                      break;

                  } else {
                      punt_line( bad_esc_seq );
                      return KILL;
                  }

                  // formatted value must match the captured text
                  buf = String.format( fmt, val );
                  // Each char of the formatted value must match in turn; on a mismatch cptr stays
                  // after the last matching char, which the Pos report shows.
                  for( j=0; j<buf.length() && cptr<capt_got && capt_buf[cptr]==(byte)buf.charAt(j); j++, cptr++ ) { }
                  if( j >= buf.length() ) continue;
                  showr( compare_fail );
                  break;
              }

              // move to start or end of capt buf
              if( c1 == '(' ) {
                  // \( and \) move cptr to the start or to just past the end of the capture.
                  cptr = 0;
                  continue;
              }

              if( c1 == ')' ) {
                  cptr = capt_got;
                  continue;
              }

              // move right or left by a base 36 digit count
              if( c1 == '<' || c1 == '>' ) {
                  // \>n and \<n move by one base-36 digit, so \>a moves 10 and \>z 35; landing
                  // exactly at the end is allowed.
                  if( pptr >= plen ) {
                      punt_line( bad_esc_seq );
                      return KILL;
                  }

                  c2 = tolower( par.charAt(pptr++) );
                  if( ! is_base36(c2) ) {
                      punt_line( bad_esc_seq );
                      return KILL;
                  }

                  c2 = hex_to_num(c2);
                  newptr = cptr + ((c1=='>') ? c2 : -c2);

                  if( newptr<0 || newptr>capt_got ) {
                      showr("\\"+((char)c1)+" moved out of capt buf on line ");
                      break;
                  }

                  cptr = newptr;
                  continue;
              }

              // search forward (or backward for ~) past a char
              chr = UNSET;
              dir = 1;
              // \. and \, look for that char itself, \?HH for a byte given in hex going forward,
              // \~HH backward. The search starts at cptr and leaves cptr just after the byte
              // found: on 12,34,56 from 0, \, lands at 3, and a backward search for the comma from
              // the end lands at 6.
              if( c1 == '.' || c1 == ',' )  chr = c1;
              if( c1 == '?' || c1 == '~' ) {
                  if( c1 == '~' ) dir = -1;
                  if( pptr+1 >= plen ) {
                      punt_line( bad_esc_seq );
                      return KILL;
                  }

                  c2 = tolower( par.charAt(pptr++) );
                  c3 = tolower( par.charAt(pptr++) );
                  if( !is_hex(c2) || !is_hex(c3) ) {
                      punt_line( bad_esc_seq );
                      return KILL;
                  }

                  chr = 16*hex_to_num(c2) + hex_to_num(c3);
              }

              if( chr != UNSET ) {
                  newptr = cptr;
                  // Positions at or past the end never match; the search steps until a match or
                  // until it leaves 0 to capt_got.
                  while( newptr>=capt_got || capt_buf[newptr]!=(byte)chr ) {
                      newptr += dir;
                      if( newptr<0 || newptr>capt_got ) {
                          showr("\\"+((char)c1)+" moved out of capt buf on line ");
                          break;
                      }
                  }

                  if( newptr>=0 && newptr<capt_got ) {
                      cptr = newptr+1;
                      continue;
                  }

                  break;
              }

              // skip to next digit, hex digit, whitespace or special char
              if( c1 == '%' || c1 == '&' || c1 == '_' || c1 == '*' ) {

                  // \% stops at a decimal digit, \& at a hex digit, \_ at a space or tab, \* at
                  // one of > + ? * # ! $ @. cptr is left on that char, not after it, and the char
                  // at cptr itself counts.
                  for( newptr = cptr; newptr<capt_got; newptr++ ) {
                      c = tolower( capt_buf[newptr] );
                      if( c1=='%' && is_dec(c) ) break;
                      if( c1=='&' && is_hex(c) ) break;
                      if( c1=='_' && (c==SPC || c==TAB) ) break;
                      if( c1=='*' &&
                          (c=='>' || c=='+' || c=='?' || c=='*' || c=='#' || c=='!' || c=='$' || c=='@') ) break;
                  }

                  if( newptr>=capt_got ) {
                      showr("\\"+((char)c1)+" moved out of capt buf on line ");
                      break;
                  }
   
                  cptr = newptr;
                  continue;
              }

              // keep a literal char
              if( c1 == '@' ) {

                  if( kptr != -1 ) {
                      showr("Cannot use keep char amidst keep begin/end on line ");
                      break;
                  }
    
                  if( keep_len+1 > BUFSIZ) {
                      showr("Trying to keep too many chars on line ");
                      break;
                  }

                  if( pptr >= plen ) {
                      punt_line( bad_esc_seq );
                      return KILL;
                  }

                  keep_buf[keep_len++] = (byte)par.charAt(pptr++);

                  continue;
              }    

              // begin keep
              if( c1 == '[' ) {
                  // \[ records where keeping starts; \] copies capture bytes from there up to cptr
                  // into keep_buf, so \[\>3\] keeps the next 3 bytes.
                  if( kptr == -1 ) { 
                      kptr = cptr;
                      continue;
                  }
                  showr("Two \"begin keep\" in a row on line ");
                  break;
              }

              // end keep
              if( c1 == ']' ) {
                  if( kptr == -1 ) { 
                      showr("\"end keep\" without \"begin keep\" on line ");
                      break;
                  }
    
                  // An empty or reversed range is a mismatch, not a syntax error.
                  if( cptr <= kptr ) {
                      showr("\"end keep\" is not right of \"begin keep\" on line ");
                      break;
                  }
    
                  if( keep_len+cptr-kptr > BUFSIZ ) {
                      showr("Trying to keep too many chars on line ");
                      break;
                  }

                  System.arraycopy( capt_buf, kptr, keep_buf, keep_len, cptr-kptr );

                  keep_len += cptr-kptr;
                  kptr = -1;
                  continue;
              }

              // convert captured text into a var: byte select, format, var name
              if( c1 == '$' && pptr+2 < plen ) {

                  // \$ reads text at cptr into a variable: format 1-9 reads up to that many
                  // decimal digits, a-h up to 1-8 hex digits, x one raw byte. E.g. \$v3A on 1234
                  // sets A to 123 and leaves cptr on the 4; \$hbA on 7F sets bits 8-15 of A to
                  // 0x7F and keeps its other bits.
                  c2 = tolower( par.charAt(pptr++) );
                  c3 = tolower( par.charAt(pptr++) );
                  c4 = par.charAt(pptr++);

                  if( cptr >= capt_got ) {
                      showr("Trying to convert var after end of capt buf on line ");
                      break;
                  }

                  if( (c2!='l' && c2!='h' && c2!='u' && c2!='x' && c2!='v')
                      || c3 < '1' || c3 > '9' && c3 < 'a' || c3 > 'h' && c3 != 'x'
                      || c4 < 'A' || c4 > 'Z' && c4 < 'a' || c4 > 'z' ) {
                      punt_line( bad_esc_seq );
                      return KILL;
                  }

                  if( ! vars52 && c4>='a' ) {
                      c4 -= 'a'-'A';
                  }

                  v = (c4<='Z') ? c4-'A' : c4-'a'+26;
    
                  vall = 0;
                  if( c3 != 'x' ) {

                      int base;
                      int maxlen;
                      if( c3 <= '9') {
                          base = 10;
                          maxlen = c3-'0';
                      } else {
                          base = 16;
                          maxlen = c3-'a'+1;
                      }

                      // Stops at the first char that isn't a digit of the base; if the very first
                      // isn't, nothing is consumed and the value read is 0.
                      do {
                          c = tolower( capt_buf[cptr] );
                          if( !is_hex(c) || (base==10 && !is_dec(c)) ) break;
                          vall = base*vall + hex_to_num(c);
                          cptr++;
                      } while( cptr<capt_got && --maxlen > 0 );

                  } else {
                      // A raw byte is sign-extended, so with selector v a byte 0xFF stores -1.
                      vall = capt_buf[cptr++];
                  }

                  j = (int)(vall & 0xff);
    
                  // Byte selectors replace only that byte of the variable with the low 8 bits of
                  // what was read; v replaces the whole value.
                  if( c2 == 'l' ) value[v] = (value[v] & ~0xff) | (j<<0);
                  if( c2 == 'h' ) value[v] = (value[v] & ~0xff00) | (j<<8);
                  if( c2 == 'u' ) value[v] = (value[v] & ~0xff0000) | (j<<16);
                  if( c2 == 'x' ) value[v] = (value[v] & 0x00ffffff) | (j<<24);

                  if( c2 == 'v' ) value[v] = (int)vall;

                  // Reading into an unset variable makes it set.
                  if( inuse[v] == INUSE_NOT ) inuse[v] = INUSE_SET;

                  continue;
              }

              punt_line( bad_esc_seq );
              return KILL;
          }

          // mismatch, finish the message and show where it happened
          showa( ""+line_number + " !" );
          showr("Capt  Got="+capt_got+"  Pos="+(cptr+1) );
          show_buf( "  Buf=", capt_buf, capt_got );
          return ERROR;
      }

      int memcmp( byte arr1[], byte arr2[], int len ) {

          // Compares only the first len bytes; len 0 compares equal.
          for( int i=0; i<len; i++ ) {
              if( arr1[i] != arr2[i] ) return DIFFERENT;
          }

          return SAME;
      }

      // calculate checksum c (0-25) over msg, result formatted into csum_buf
      void csum_calc( int c, byte msg[], int msglen ) {

          int j, byt, sum=0;
          int alg = csum_alg[c];
          int start = csum_start[c];
          // The summed range runs from start to msglen minus end, e.g. start 1 and end 2 on a
          // 10-byte message sum 0-based bytes 1 through 7, skipping a lead byte and a 2-byte
          // trailer.
          int end = msglen-csum_end[c];

          if( alg != CSUM_ALG_CRC32 ) {
              for( j=start; j<end; j++ ) {

                  // Bytes are signed, so a byte 0xFF adds -1 to a sum; the and mask applied later
                  // trims the result, e.g. and 255 keeps the low byte.
                  byt = msg[j];
                  // sumc adds each byte's complement, -b-1, and sumn its negative.
                  if( alg == CSUM_ALG_SUM )  sum += byt;
                  else if( alg == CSUM_ALG_SUMC )  sum += ~byt;
                  else if( alg == CSUM_ALG_SUMN )  sum += -byt;
                  else if( alg == CSUM_ALG_XOR )  sum ^= byt;
            
                  // any other alg is a multiplier for a nibble-wise hash
                  else {
                      // Two rounds per byte, low nibble then high: each shifts the running value
                      // right 4 bits and XORs in the multiplier times the low nibble of the
                      // running value XOR the data nibble.
                      sum = (sum >> 4) ^ ((sum ^ byt) & 0xf) * alg;
                      sum = (sum >> 4) ^ ((sum ^ (byt>>4)) & 0xf) * alg;
                  }
              }

          } else {

              // For crc32 an empty or reversed range leaves an error text in csum_buf and skips
              // the xor, add, mask and formatting.
              if( end <= start ) {
                  csum_buf= " msg too small to apply csum ";
                  return;
              }

              crc.reset();
              crc.update( msg, start, end-start );
              // getValue gives the unsigned 32-bit CRC as a long; the cast keeps all 32 bits in
              // the int.
              sum = (int)crc.getValue();
          }

          // xor, then add, then the and mask, in that order, apply to every algorithm.
          sum ^= csum_xor[c];
          sum += csum_add[c];
          sum &= csum_and[c];

          // A format failure leaves a short error text in csum_buf instead; that text is then
          // placed or compared like a real checksum.
          try { csum_buf = String.format(csum_fmt[c],sum,
                                                 sum & 0xff,
                                                 (sum>>8) & 0xff,
                                                 (sum>>16) & 0xff,
                                                 (sum>>24) & 0xff ); }

          catch( IllegalFormatException ife )    { csum_buf = " csum format error " ; }
          catch( NullPointerException npe )      { csum_buf = " csum null ptr error " ; }
          catch( FormatterClosedException fce )  { csum_buf = " csum closed error " ; }

      }


      // put csum_buf into the message, returns number of bytes added
      int csum_place( int c, byte msgbuf[], int msglen ) {

          int where,added,clen,j;

          // The text's chars are written as bytes; an empty text changes nothing.
          clen = csum_buf.length();

          if( clen<=0 )  return 0;

          added = 0;
          where = csum_where[c];

          // positive where counts from the start (1-based), otherwise from the end
          if( csum_put[c] == CSUM_PUT_REPLACE ) {
              // Replace needs the whole text to fit inside the message and returns 0 added bytes;
              // if it doesn't fit, nothing is written. E.g. ABCD with text 7F and where -2 becomes
              // AB7F.
              if( where > 0 ) {
                  if( where-1 + clen > msglen ) return 0;
                  where--;
              } else {
                  where = msglen+where;
                  if( where<0 || where+clen>msglen ) return 0;
              }

          } else {

              // Insert shifts the tail up to make room. On ABCD with text 7F, where 0 gives
              // ABCD7F, where -1 gives ABC7FD and where 1 gives 7FABCD; each returns 2.
              if( where > 0 ) {
                  where--;
                  if( where > msglen ) return 0;
              } else {
                  where = msglen+where;
                  if( where<0 ) return 0;
              }

              // make room for the inserted checksum
              if( where<msglen ) {
                  System.arraycopy( msgbuf, where, msgbuf, where + clen, msglen-where );
              }

              added = clen;
          }

          for( j=0; j<clen; j++ ) {
              msgbuf[where+j] = (byte)csum_buf.charAt(j);
          }

          return added;
      }

      // RPN calculator on the value stack
      void math() {

          int c, v, j, itm;
          String op;
          Calendar cal;

          // Walks the tokens after math; each pushes a value or applies an operator to the top of
          // the stack. E.g. math A 3 add B sto leaves A+3 on top and stores it in B. The stack is
          // not cleared between math lines.
          for( itm=1; itm<line_items; itm++ ) {
              op = line_item[itm].toLowerCase();
              c = line_item[itm].charAt(0);

              // a single letter is a var, pushed unless followed by STO
              if( op.length() == 1 && ((c>='A' && c<='Z') || (c>='a' && c<='z')) ) {

                  if( ! vars52 && c>='a' ) {
                      c -= 'a'-'A';
                  }

                  v = (c<='Z') ? c-'A' : c-'a'+26;

                  // sto stores the top without popping it.
                  if( itm+1<line_items && line_item[itm+1].equalsIgnoreCase("sto") ) {
                      value[v] = stack[0];
                      if( inuse[v] == INUSE_NOT ) inuse[v] = INUSE_SET;
                      itm++;
                  } else {
                      if( inuse[v] == INUSE_NOT ) {
                          c = (v<26)?(('A'+v)):( 'a'+v-26 );
                          punt_line("Using uninitialized var "+((char)c)+" on line ");
                          return;
                      }
                      stack_push();
                      stack[0] = value[v];
                  }

              } else if( (c>='0' && c<='9') || c=='-' || c=='+' ) {
                  // Any token starting with a digit, + or - must parse as a whole decimal integer.
                  stack_push();
                  try { stack[0] = Integer.parseInt( op ); }
                  catch( NumberFormatException nfe ) {
                      punt_line("Bad integer constant on line ");
                      return;
                  }

              } else if( op.equals("capt") ) {
                  stack_push();
                  stack[0] = capt_got;

              } else if( op.equals("tick") ) {
                  stack_push();
                  // tick pushes the same tick counter that delays and timeouts measure against.
                  stack[0] = ComportCommander.now;

              } else if( op.equals("time") ) {
                  // seconds since midnight
                  stack_push();
                  cal = Calendar.getInstance();
                  stack[0] =  3600*cal.get(Calendar.HOUR_OF_DAY) +
                                60*cal.get(Calendar.MINUTE) +
                                   cal.get(Calendar.SECOND);

              } else if( op.equals("rand") || op.equals("rand31") ) {
                  stack_push();
                  // rand and rand31 give 0 to 2147483647, rand15 gives 0 to 32767, by masking a
                  // random int.
                  stack[0] = rnd.nextInt() & 0x7fffffff;

              } else if( op.equals("rand15") ) {
                  stack_push();
                  stack[0] = rnd.nextInt() & 0x7fff;

              } else if( op.equals("seedn") ) {
                  // seedn seeds from the top of the stack without popping, so the rand values that
                  // follow repeat for the same seed.
                  rnd.setSeed( stack[0] );

              } else if( op.equals("seedt") ) {
                  // seedt replaces the generator with a freshly seeded one.
                  rnd = new Random();

              } else if( op.length() == 6 && op.substring(0,5).equals("break") ) {
                  punt_line("Break not supported on line ");
                  return;

              } else if( op.equals("add") ) {
                  // Binary operators combine the second entry with the top, pop, and leave the
                  // result on top: 10 3 sub gives 7, 17 5 mod gives 2.
                  stack[1] += stack[0];
                  stack_pop();

              } else if( op.equals("sub") ) {
                  stack[1] -= stack[0];
                  stack_pop();

              } else if( op.equals("mult") ) {
                  stack[1] *= stack[0];
                  stack_pop();

              } else if( op.equals("div") ) {
                  if( stack[0] == 0 ) { 
                      punt_line("Divide by zero on line ");
                      return;
                  }

                  stack[1] /= stack[0];
                  stack_pop();

              } else if( op.equals("mod") ) {
                  if( stack[0] == 0 ) { 
                      punt_line("Modulo zero on line ");
                      return;
                  }
                  stack[1] %= stack[0];
                  stack_pop();

              } else if( op.equals("and") ) {
                  stack[1] &= stack[0];
                  stack_pop();

              } else if( op.equals("or") ) {
                  stack[1] |= stack[0];
                  stack_pop();

              } else if( op.equals("xor") ) {
                  stack[1] ^= stack[0];
                  stack_pop();

              } else if( op.equals("shl") ) {
                  if( stack[0]<0 || stack[0]>99 ) { 
                      punt_line("Shifting improper number of bits on line ");
                      return;
                  }
                  // Shifting one bit per step lets counts from 32 to 99 clear the value, where a
                  // single Java shift would use only the count's low 5 bits: 1 32 shl gives 0.
                  for( j=0; j<stack[0]; j++ )  stack[1] <<= 1;
                  stack_pop();

              } else if( op.equals("shr") ) {
                  if( stack[0]<0 || stack[0]>99 ) { 
                      punt_line("Shifting improper number of bits on line ");
                      return;
                  }
                  // Logical shift: zeros enter from the left.
                  for( j=0; j<stack[0]; j++ )  stack[1] >>>= 1;
                  stack_pop();

              } else if( op.equals("shra") ) {
                  if( stack[0]<0 || stack[0]>99 ) { 
                      punt_line("Shifting improper number of bits on line ");
                      return;
                  }
                  for( j=0; j<stack[0]; j++ ) {
                      stack[1] >>= 1;
                      if( (stack[1] & (0x40000000)) != 0 ) {
                          stack[1] |= (0x80000000);
                      }
                  }
                  stack_pop();

              } else if( op.equals("sgnext") ) {
                  // sign extend from the given bit count
                  j = stack[0]-1;
                  // The top is a bit count n and the second entry is sign-extended from bit n-1:
                  // 255 8 sgnext gives -1, 127 8 sgnext gives 127, and when that bit is 0 the bits
                  // above it are cleared, so 383 8 sgnext gives 127.
                  if( j < 0 || j > 31 ) {
                      punt_line("Sign extending from invalid bit number on line ");
                      return;
                  }
                  if( (stack[1] & (1 << j)) != 0 ) {
                      stack[1] |= (-1 << j);
                  } else {
                      stack[1] &= (-1 >>> (31-j));
                  }
                  stack_pop();

              } else if( op.equals("min") ) {
                  if( stack[0] < stack[1] ) {
                      stack[1] = stack[0];
                  }
                  stack_pop();

              } else if( op.equals("max") ) {
                  if( stack[0] > stack[1] ) {
                      stack[1] = stack[0];
                  }
                  stack_pop();

              } else if( op.equals("push") ) {
                  stack_push();

              } else if( op.equals("pop") ) {
                  stack_pop();

              } else if( op.equals("swap") ) {
                  j = stack[0];
                  stack[0] = stack[1];
                  stack[1] = j;

              } else if( op.equals("sto") ) {
                  punt_line("STO operator must FOLLOW var on line ");
                  return;

              } else if( op.equals("neg") ) {
                  stack[0] = -stack[0];

              } else if( op.equals("com") ) {
                  stack[0] = ~stack[0];

              } else if( op.equals("abs") ) {
                  if( stack[0] < 0 ) {
                      stack[0] = -stack[0];
                  }

              // byte extractors
              } else if( op.equals("low") ) {
                  // Byte extractors keep one byte of the top as 0-255: 4660 high gives 18 (0x12).
                  stack[0] = 0xFF & (stack[0] >> 0);
              } else if( op.equals("high") ) {
                  stack[0] = 0xFF & (stack[0] >> 8);
              } else if( op.equals("upper") ) {
                  stack[0] = 0xFF & (stack[0] >> 16);
              } else if( op.equals("extra") ) {
                  stack[0] = 0xFF & (stack[0] >> 24);

              } else {
                  punt_line("Unrecognized operator on line ");
                  return;
              }

          }
      }

      void stack_push() {

          // Shifts every entry down one and drops the deepest; the top keeps its value, so push on
          // its own duplicates it.
          System.arraycopy( stack, 0, stack, 1, stack.length-1 );
      }

      void stack_pop() {

          // Shifts every entry up one and clears the deepest; the old top is lost.
          System.arraycopy( stack, 1, stack, 0, stack.length-1 );
          stack[stack.length-1] = 0;
      }

}
