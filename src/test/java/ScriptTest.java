/*
 * Runs whole scripts through Harness, which writes each to test.scr, binds the named ports,
 * presses Reset & Run and waits for the run thread. Each test then checks the display text.
 * Assertions read three kinds of output: the "Buf=" texts gathered in order by bufs, the "---> "
 * lines printed by show vars, and the status or error messages of the run. The refused helper runs
 * script and message pairs on the cable ports. It requires each message to appear with no "Script
 * finished.". start_run clears the one shared frame's display first, so a test sees only its own
 * run.
 */
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The script jobs S1-S12 and the rules they rest on, run through the window and run thread on
 * the stand-in ports: A = ttyS80 and B = ttyS81 are joined as a null-modem cable, C = ttyS82
 * echoes.
 */
class ScriptTest {

    /**
     * Bound in order to ports A and B; start_run selects the list entry that begins with "
     * [ttyS80]" for A and " [ttyS81]" for B.
     */
    static final String[] CABLE = { "ttyS80", "ttyS81" };

    // the texts after "Buf=" that show lines printed, in order
    static String bufs( String shown ) {
        StringBuilder b = new StringBuilder();
        // Dot does not match a line break here, so each group is the rest of one display line,
        // such as "a;b" from "Buf=a;b".
        Matcher m = Pattern.compile( "Buf=(.*)" ).matcher( shown );
        while( m.find() ) b.append( ' ' ).append( m.group(1) );
        // Trim drops the space put before the first text; a display with no "Buf=" gives an empty
        // string.
        return b.toString().trim();
    }

    // each script is refused with its message before it finishes
    static void refused( String... script_then_message ) throws Exception {
        // Arguments come in pairs, script then message, so i steps by two and i+1 is the message
        // for script i.
        for( int i=0; i<script_then_message.length; i+=2 ) {
            String s = Harness.run( script_then_message[i], CABLE );
            // The display is passed as the assertion message so a failing case shows the whole
            // run.
            assertTrue( s.contains( script_then_message[i+1] ) && ! s.contains( "Script finished." ), s );
        }
    }

    @Test
    void loading_strips_comments_keeps_numbering_and_refuses_bad_labels() throws Exception {
        String s = Harness.run( "; header\ncomment 35\n\nlabel start # note\nshow string a;b\ncomment !\nshow string x#y ! note\ngoto start2\nlabel start2\n" );
        assertTrue( s.contains( "Line 2 - Comment char set to ascii 35 (#)" ) );
        assertTrue( s.contains( "Line 4 - Label \"start\" set to line 4" ) );
        assertTrue( s.contains( "Loaded 9 lines from script file" ) );
        assertEquals( "a;b x#y", bufs( s ) );
        assertTrue( s.contains( "Line 9 - label start2 - ok\n Script finished." ) );
        refused( "label a\nlabel A\n", "Duplicate label \"A\" found on line 2 !",
                 "beep\ngoto nowhere\n", "Undefined label \"nowhere\" referenced on line 2 !",
                 "beep\nfrob 1\n", "Command not recognized on line 2 !" );
    }

    @Test
    void flow_jumps_calls_skips_and_exits() throws Exception {
        String s = Harness.run( "set A 0\ncall sub\nskip A == 1\nshow string no1\nskipn 2 A > 0 && A < 5\nshow string no2\nshow string no3\n" +
                                "skip A != 1\nshow string yes\ngoto done\nlabel sub\nmath A 1 add A sto\nreturn\nlabel done\nexit\nshow string no4\n" );
        assertEquals( "yes", bufs( s ) );
        // The trace line for exit carries A=1, and the run ends with the Exit message rather than
        // "Script finished.".
        assertTrue( s.contains( "Line 15 A=1 - exit - ok\n Script executed Exit command on line 15 !" ) );
    }

    @Test
    void skip_joins_comparisons_with_and_or() throws Exception {
        // With A = 1 a true skip hides the next show, so only the false lines print their names.
        // The fourth line counts as true even though (A==1 || A==0) && A==0, taken left to right,
        // would be false. skipn 0 skips no lines, so skipn_0 prints although its test is true.
        String s = Harness.run( "set A 1\n" +
                                "skip A == 1 && A == 2\nshow string and_false\n" +
                                "skip A == 1 && A < 2\nshow string and_true\n" +
                                "skip A == 0 || A == 1\nshow string or_second\n" +
                                "skip A == 1 || A == 0 && A == 0\nshow string or_first\n" +
                                "skip A == 0 || A >= 5 || A <= 0\nshow string or_false\n" +
                                "skipn 0 A == 1\nshow string skipn_0\nbeep\n" );
        assertEquals( "and_false or_false skipn_0", bufs( s ) );
        // A single '&' is refused, a trailing && leaves an incomplete triplet, and a true skip on
        // the last line has no line to land on.
        refused( "set A 1\nskip A == 1 & A == 1\nbeep\n", "Bad && or || on line 2 !",
                 "set A 1\nskip A == 1 &&\nbeep\n", "Comparisons not specified as triplets on line 2 !",
                 "set A 1\nskip A == 1\n", "Skip command advanced past end of script from line 2 !" );
    }

    @Test
    void calls_nest_26_deep_and_return_needs_call() throws Exception {
        String s = Harness.run( "set L 26\nset D 0\ncall deep\nshow string \\v1D\nset L 27\nset D 0\ncall deep\n" +
                                "label deep\nmath D 1 add D sto\nskip D >= L\ncall deep\nreturn\n" );
        assertEquals( "26", bufs( s ) );
        assertTrue( s.contains( "Calls nested too deeply on line 11 !" ) );
        refused( "beep\nreturn\n", "Return without Call on line 2 !" );
    }

    @Test
    void loops_and_lists_step_through_values() throws Exception {
        String s = Harness.run( "loop I 1 3 1 5 1 -2 9 0 1\nlist L 7 9\nshow string \\v1I\\v1L\nlistend L\nloopend I\nshow vars I L\n" );
        assertEquals( "17 19 27 29 37 39 57 59 37 39 17 19 97 99", bufs( s ) );
        assertTrue( s.contains( "Using uninitialized var \"I\" on line 6 !" ) );
    }

    @Test
    void loop_and_list_ends_must_match() throws Exception {
        // Each end keyword must match its kind of block, a var may drive only one running loop or
        // list, and a loop needs whole triplets with a nonzero step.
        refused( "list L 1 2\nloopend L\n", "Cannot use LOOPend to end a LIST for var \"L\" on line 2 !",
                 "loop I 1 2 1\nlistend I\n", "Cannot use LISTend to end a LOOP for var \"I\" on line 2 !",
                 "loop I 1 2 1\nloop I 1 2 1\n", "Loop/list already running for var \"I\" on line 2 !",
                 "loop I 1 2 0\n", "Step cannot be 0 for var \"I\" on line 1 !",
                 "loop I 1 2\n", "Loops not specified as triplets on line 1 !" );
    }

    @Test
    void vars_and_math_compute_rpn() throws Exception {
        // sto stores the top of the stack without popping it, so 7 2 sub gives B = 5, 5 3 mult
        // gives C = 15, 15 4 div gives D = 3 and C 4 mod gives E = 3. 305419896 is 0x12345678, and
        // low, high, upper and extra pick 0x78, 0x56, 0x34 and 0x12, that is 120, 86, 52 and 18.
        // push duplicates the top, so 5 push add gives 10, and seeding 42 twice makes both rand15
        // values equal, so X = 0.
        String s = Harness.run( "set A 7\nmath A 2 sub B sto 3 mult C sto 4 div D sto C 4 mod E sto\n" +
                                "math 12 10 and F sto 12 3 or G sto 12 10 xor H sto 1 4 shl I sto -16 2 shra J sto 128 8 sgnext K sto\n" +
                                "math 3 9 min L sto 9 max M sto 5 neg N sto abs O sto com P sto\n" +
                                "math 305419896 low Q sto pop 305419896 high R sto pop 305419896 upper S sto pop 305419896 extra T sto\n" +
                                "math 1 2 swap sub U sto 5 push add V sto 42 seedn rand15 W sto 42 seedn rand15 W sub X sto\n" +
                                "set Y capt\nshow vars B C D E F G H I J K L M N O P Q R S T U V X Y\n" +
                                "vars 52\nset a 2\nshow vars a A\nvars 26\nshow vars a\nunset A\nshow vars A\n" );
        assertTrue( s.contains( "---> 5 15 3 3 8 15 6 16 -4 -128 3 9 -5 5 -6 120 86 52 18 1 10 0 0\n" ), s );
        // vars 52 gives lowercase names their own slots, so a = 2 stands apart from A = 7; after
        // vars 26, a reads the same var as A.
        assertTrue( s.contains( "---> 2 7\n" ) );
        assertTrue( s.contains( "---> 7\n" ) );
        assertTrue( s.contains( "Using uninitialized var \"A\" on line 15 !" ) );
        refused( "math 1 0 div\n", "Divide by zero on line 1 !",
                 "math 1 frob\n", "Unrecognized operator on line 1 !" );
    }

    @Test
    void timing_waits_and_pauses() throws Exception {
        // Elapsed time must cover delay 1, delaym 400 and pause 1, that is 1000 + 400 + 1000 =
        // 2400 ms; pause 0 waits for Continue.
        long t0 = System.currentTimeMillis();
        Harness.start_script( "math tick A sto\ndelay 1\nmath tick B sto A sub C sto\ndelaym 400\nalign 2\n" +
                               "math time D sto 2 mod E sto\npause 1\npause 0\nshow vars C E\n" );
        // The run thread is held at pause 0, so the test waits for that line and the Paused status
        // before pressing Continue.
        Harness.wait_for( () -> Harness.shown().contains( "pause 0" ) && WindowTest.status().equals( "Paused" ) );
        assertTrue( System.currentTimeMillis() - t0 >= 2400 );
        Harness.edt( () -> ComportCommander.continue_button.doClick() );
        String s = Harness.finish();
        // C, the tick difference across delay 1, must be 6, 7 or 8, and after align 2 the time is
        // even, so E = time mod 2 is 0.
        assertTrue( s.matches( "(?s).*---> [678] 0\n.*" ), s );
        // Both pause lines print the Continue prompt, so it appears twice.
        assertEquals( 2, s.split( "Press Continue button to proceed" ).length - 1 );
    }

    @Test
    void ports_send_with_escapes_dotted_decimal_echo_and_break() throws Exception {
        // C is opened with echo and expects ttyS82 to send each byte back. N = 258 is sent in
        // decimal as "x258". sendl puts a length byte before AB, so B reads the bytes 2, 65, 66 in
        // dotted decimal. \C8 is byte 200, which dotted decimal writes as -56 (200 - 256). A break
        // on A arrives on B as one zero byte.
        String s = Harness.run( "port A 9600 0 even stop2\nport B 9600 0\nport C 9600 200 echo\nsend C Hi\\r\n" +
                                "set N 258\nsend A x\\v1N\\r\nrecv B 1 x258\\r\nsendl A AB\nrecv B 1 .2.65.66\\r\n" +
                                "sendd A \\C8\nrecv B 1 .-56\\r\nbreak A 300 0\nrecv B 1 \\00\n", "ttyS80", "ttyS81", "ttyS82" );
        assertTrue( s.contains( "Script finished." ), s );
        // Here only A is opened, with echo, and nothing sends its bytes back, so the echo wait
        // times out.
        s = Harness.run( "port A 9600 0 echo\nsend A x\n", CABLE );
        assertTrue( s.contains( "Timeout occurred waiting for echo on line 2 !" ) );
    }

    @Test
    void receiving_scans_captures_drains_and_reports() throws Exception {
        // scan passes "xyzOxO" before it finds "OK\r", starting over after the false start at
        // "Ox". capt with etx 13 stops after the carriage return, keeping "abc\r". len 2 takes
        // "xy". clear and quiet then drop the leftover "z", so recv sees only "abd" and the
        // compare fails.
        String s = Harness.run( "port A 9600 0\nport B 9600 0\nsend A xyzOxOOK\\r\nscan B 1 OK\\r\n" +
                                "send A abc\\rxyz\ncapt B 1 etx 13\nshow captbuf\ncapt B 1 len 2\nshow captbuf\n" +
                                "delaym 100\nclear B\nquiet B\nsend A abd\nrecv B 1 abc\n", CABLE );
        // Only text before the compare failure is scanned, so just the two captbuf shows are
        // counted.
        assertEquals( "abc\\r xy", bufs( s.substring( 0, s.indexOf( "Compare" ) ) ) );
        assertTrue( s.contains( "Compare failed on line 14 !\n Wanted=3  Got=3  Rcvd=abd" ), s );
        // A timeout of 0 with nothing sent reports one byte wanted and none received.
        s = Harness.run( "port B 9600 0\nrecv B 0 x\n", CABLE );
        assertTrue( s.contains( "Timeout occurred on line 2 !\n Wanted=1  Got=0" ) );
    }

    @Test
    void capture_enders_sdn_elen_len_etx() throws Exception {
        String s = Harness.run( "port A 9600 0\nport B 9600 0\nsend A \\02\\F9ABCDZ\\AA\\03xyz\n" +
                                "capt B 1 sdn\nshow captbuf\ncapt B 1 len 1\nshow captbuf\n" +
                                "capt B 1 elen 2 -2 1 3 255\nshow captbuf\ncapt B 1 etx 122\nshow captbuf\ncapt B 0 etx 13\n", CABLE );
        // In these texts a buffer holding a byte such as \02 or \AA is shown wholly as hex
        // escapes, letters included. The sdn capture takes the first six bytes, len 1 takes Z, the
        // elen capture takes \AA, \03 and x, and etx 122 stops at 'z', leaving "yz".
        assertEquals( "\\02\\F9\\41\\42\\43\\44 Z \\AA\\03\\78 yz", bufs( s ) );
        // With timeout 0 and no bytes left, the etx capture times out having read nothing.
        assertTrue( s.contains( "Timeout occurred on line 12 !\n Etx=13  Got=0" ) );
    }

    @Test
    void parsing_captures_into_vars_and_matches_kept_text() throws Exception {
        // The capture holds "T=25,OK\r". The parse reads 25 into A after "T=", passes the comma
        // and keeps the next two characters, so match sets M to 4 on "OK" and leaves it there for
        // "NO". set captbuf gives parse a new buffer without any port.
        String s = Harness.run( "port A 9600 0\nport B 9600 0\nsend A T=25,OK\\r\ncapt B 1 etx 13\nparse T=\\$v9A\\,\\[\\>2\\]\n" +
                                "set M 0\nmatch M 4 OK\nmatch M 1 NO\nset captbuf X=7\nparse X=\\$v1B\nshow vars A M B\n", CABLE );
        assertTrue( s.contains( "---> 25 4 7\n" ), s );
    }

    @Test
    void parse_moves_searches_skips_keeps_and_converts() throws Exception {
        // The captbuf is sixteen characters long, with \s for each space; the parses move, search,
        // skip and keep within it and read numbers into A and B, which must end as 16140 and 63.
        String s = Harness.run( "set captbuf ab\\s\\s7x>E.n:12,3F\n" +
                                "parse \\_\\s\\s\\%7\\*>\\&E\\.\\[\\>2\\]\\@!\\$v9A\\,\\$vhB\\)\\~3A\\<2n\n" +
                                "set M 0\nmatch M 1 n:!\n" +
                                "parse \\(\\>b\\v2A,\\lbB\\<2\\$hbA\nshow vars A B M\nparse \\>4Q\n" );
        assertTrue( s.contains( "---> 16140 63 1\n" ), s );
        assertTrue( s.contains( "Compare failed on line 7 !\n Capt  Got=16  Pos=5" ) );
    }

    @Test
    void checksums_compute_place_and_check_on_the_cable() throws Exception {
        // Over "ABC" the plain sum is 65 + 66 + 67 = 198 = C6, the xor is 40, and sumn gives 3A,
        // which is 256 - 198. E skips one byte at each end, so it sums B and C to 133 and inserts
        // that in decimal after the A. F leaves out the two '?' and puts its 3A in their place.
        String s = Harness.run( "chksum S sum 0 0 0 0 255 %02X insert 0 2\nchksum C sumc 0 0 0 0 255 %02X insert 0 2\n" +
                                "chksum N sumn 0 0 0 0 255 %02X insert 0 2\nchksum X xor 0 0 0 0 255 %02X insert 0 2\n" +
                                "chksum K 4225 0 0 0 0 65535 %04X insert 0 4\nchksum E sum 1 1 0 0 255 %d insert 2 dec\n" +
                                "chksum F sum 0 2 255 1 255 %02X replace -2 2\nchksum T sum 0 0 0 0 255 %02X insert -1 2\n" +
                                "show string ABC\nshow chksum S\nshow string ABC\nshow chksum C\nshow string ABC\nshow chksum N\n" +
                                "show string ABC\nshow chksum X\nshow string 123456789\nshow chksum K\n" +
                                "show string ABCD\nshow chksum E\nshow string ABC??\nshow chksum F\n" +
                                "port A 9600 0\nport B 9600 0\nsendc T A ABC\\r\nrecvc T B 1 ABC\\r\n" +
                                "send A xx\nsendc T A ABC\\r\nscanc T B 1 ABC\\r\nsendc T A ABC\\r\ncaptc T B 1 etx 13\nshow captbuf\n", CABLE );
        // T goes in before the carriage return on the cable; after the "xx" junk scanc still finds
        // its frame, and the final capture shows "ABC\r" without the checksum.
        assertEquals( "ABC ABCC6 ABC ABC37 ABC ABC3A ABC ABC40 123456789 1234567892189 ABCD A133BCD ABC?? ABC3A ABC\\r", bufs( s ), s );
    }

    @Test
    void fault_trapping_counts_and_clears() throws Exception {
        String s = Harness.run( "port A 9600 0\nport B 9600 0\nfaultt F\nrecv B 0 x\nsend A abd\nrecv B 1 abc\nsend A z\ndelaym 100\nquiet B\n" +
                                "send A q\ncapt B 1 len 1\nparse x\nfaultt clear 1\nsend A abcdef\nrecv B 1 xy\nquiet B\nshow vars F\n" +
                                "faultt off\nrecv B 0 x\n", CABLE );
        // Six pieces mean five trapped faults, and show vars F must give the same 5.
        assertEquals( 6, s.split( "Fault trapped - proceeding" ).length );
        assertTrue( s.contains( "Fault trapped - proceeding - delaying... - clearing port B... - cleared\n Line 16" ), s );
        assertTrue( s.contains( "---> 5\n" ) );
        assertTrue( s.contains( "Timeout occurred on line 19 !" ) );
        assertFalse( s.contains( "Script finished." ) );
    }

    @Test
    void show_prints_buffers_vars_and_refuses_unknown() throws Exception {
        String s = Harness.run( "show string A\\00\nshow binbuf\nchksum X sum 0 0 0 0 255 %02X insert 0 2\nshow string AB\n" +
                                "show chksum X\nshow auxbuf\nset captbuf cap\nshow captbuf\nparse \\[\\>2\\]\nshow keepbuf\n" +
                                "set V 5\nshow vars V\nshow only\nshow bogus\n" );
        // show binbuf repeats the bytes of the last show string, here A and a zero byte.
        assertTrue( s.contains( "---> Blen=2  Buf=\\41\\00\n Line 2 - show binbuf - ok\n ---> Blen=2  Buf=\\41\\00" ) );
        // 65 + 66 = 131 = 83 hex, added after AB; auxbuf then holds those two checksum characters.
        assertTrue( s.contains( "---> Chksum=83  Buf=AB83" ) );
        assertTrue( s.contains( "---> Alen=2  Buf=83" ) );
        assertTrue( s.contains( "---> Caught=3  Buf=cap" ) );
        // Keeping two characters of the three set into captbuf gives "ca".
        assertTrue( s.contains( "---> Kept=2  Buf=ca" ) );
        assertTrue( s.contains( "---> 5\n Line 13 V=5 - show only - ok" ) );
        assertTrue( s.contains( "Unrecognized item on line 14 !" ) );
    }

    @Test
    void beep_runs() throws Exception {
        assertTrue( Harness.run( "beep\n" ).contains( "Line 1 - beep - ok\n Script finished." ) );
    }

    @Test
    void string_escapes_expand_bytes_and_formatted_vars() throws Exception {
        // A = 4660 = 0x1234, so \v9A pads it to nine digits, \vhA gives eight hex digits 00001234
        // and \hbA the high byte 12; \41 and \62 are the bytes A and b, and \s is a space.
        String s = Harness.run( "set A 4660\nset Z 3\nshow string \\41\\62\\r\\n\\s.\n" +
                                "show string \\v4A,\\hbA,\\l3A,\\lxA,\\vaA,\\vhA,\\u1A,\\x2A,\\v9A,\\lzZ\n" );
        assertEquals( "Ab\\r\\n . 4660,12,052,4,1234,00001234,0,00,000004660,.0.0.0", bufs( s ) );
        // A backslash at line end, an unknown letter after it, or an unset var in it is refused.
        refused( "show string a\\\n", "Bad escape sequence on line 1 !",
                 "set A 1\nshow string \\q1A\n", "Bad escape sequence on line 2 !",
                 "show string \\v1Q\n", "Escape sequence uses uninitialized var \"Q\" on line 1 !" );
    }

    @Test
    void refused_lines_name_their_fault() throws Exception {
        // Only A and B get hardware from CABLE, so port C is refused for lack of it; Z is not
        // accepted as a port.
        refused( "delay\n", "Wrong number of args on line 1 !",
                 "port Z 9600 0\n", "Bad port arg on line 1 !",
                 "port C 9600 0\n", "No hardware selected for port C at line 1 !",
                 "send A x\n", "Port A not open on line 1 !",
                 "set A B\n", "Using uninitialized var \"B\" on line 1 !" );
    }

    @Test
    void crc32_covers_start_to_end() throws Exception {
        // B skips one byte at each end of "xABCy", so both cover only ABC and give the same
        // CRC-32, A3830348.
        String s = Harness.run( "chksum A crc32 0 0 0 0 -1 %08X insert 0 8\nchksum B crc32 1 1 0 0 -1 %08X insert 0 8\n" +
                                "show string ABC\nshow chksum A\nshow string xABCy\nshow chksum B\n" );
        assertTrue( s.contains( "Chksum=A3830348  Buf=ABCA3830348" ), s );
        assertTrue( s.contains( "Chksum=A3830348  Buf=xABCyA3830348" ) );
    }

    @Test
    void captc_finds_dec_and_hex_fields_counted_from_end() throws Exception {
        // Checksum names are separate from ports, so checksum B is sent on port A. Both the dec
        // and the hex field sit just before the carriage return, counted back from the end. captc
        // returns each frame without its checksum.
        String s = Harness.run( "port A 9600 0\nport B 9600 0\nchksum B sum 0 0 0 0 255 %d insert -1 dec\nsendc B A ABC\\r\n" +
                                "captc B B 2 etx 13\nshow captbuf\nchksum H sum 0 0 0 0 255 %02X insert -1 hex\nsendc H A XYZ\\r\n" +
                                "captc H B 2 etx 13\nshow captbuf\n", CABLE );
        assertEquals( "ABC\\r XYZ\\r", bufs( s ), s );
    }

    @Test
    void shr_shifts_logically_and_shra_keeps_sign() throws Exception {
        // -16 is 0xFFFFFFF0, so shr by 2 gives 0x3FFFFFFC = 1073741820, while shra keeps the sign
        // and gives -4.
        assertTrue( Harness.run( "math -16 2 shr S sto -16 2 shra T sto\nshow vars S T\n" ).contains( "---> 1073741820 -4\n" ) );
    }

    @Test
    void output_file_that_fails_its_closing_line_is_still_dropped() throws Exception {
        // The run object is made directly, not through Run, so its output file can be set by hand.
        ComportCommanderRun r = new ComportCommanderRun();
        // Mode "r" opens the empty file read-only, so any write to it throws, yet output_file must
        // still end up null.
        r.output_file = new RandomAccessFile( Harness.file( "readonly.out", "" ), "r" );
        Harness.edt( () -> ComportCommander.clear_button.doClick() );
        r.close_output_file();
        assertNull( r.output_file );
    }
}
