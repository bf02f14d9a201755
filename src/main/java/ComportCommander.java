/*
 * Builds and runs a Swing window for picking a script file and up to eight serial ports, then
 * starting, pausing, continuing, stopping or exiting a script run on a background thread. The
 * constructor lays out every widget on a GridBagLayout, lists the detected ports through
 * jSerialComm, sizes and shows the frame, and starts a 200 ms timer. actionPerformed sends each
 * button click to its own branch, and the run state lives in the shared atomic status.
 * update_status maps that state to the status label and to which controls are enabled. unsplash
 * swaps the splash pane for the output text area the first time a button needs it.
 */
import com.fazecast.jSerialComm.SerialPort;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.text.DefaultCaret;

/**
 * All state is in static fields, so the constructor's assignments are what every static method,
 * such as update_status, reads.
 */
public class ComportCommander extends JFrame implements ActionListener
       {
       private static final long serialVersionUID = 1L; // appease Eclipse warning

       /**
        * Sets both how many letter labels and port pick lists are built and how many loops in
        * update_status and make_port_list run.
        */
       static final int PORTS = 8;                // number of comport pick lists
       /**
        * The Run handler compares the field text with this exact string to decide that no script
        * was chosen yet.
        */
       static final String NO_FILE_YET = " Enter or browse for script file...";
       /**
        * HTML for the splash pane; the constructor later adds the runtime vendor and version, the
        * detected port count and the packed frame size.
        */
       static final String splash_text = "<font face=\"monospaced\" size=\"110%\"><center><br><font size=+3 color=#8E236B><b>COMPORT&nbsp;COMMANDER</b></font><br>"
                                       + "<b>Version 1.00&nbsp;&nbsp;&nbsp;&nbsp;(c) 2019 by Pat Sample</b><br><b>www.product.example</b><br><br>"
                                       + "<b>I have done my best</b> to make this software work as I envisioned it, however I am<br>"
                                       + "not responsible for damages of any sort arising from: its proper or improper use,<br>"
                                       + "its proper or improper operation, documentation errors, or any perils the<br>"
                                       + "internet may introduce between when I write this program and when<br>"
                                       + "you use it.  It is provided \"as is\".  Use at your own risk.<br><br>"
                                       + "<b>Contact me</b> to thank me, hire me, report a bug,<br>"
                                       + "or suggest additional features.  It's free to ask.<br><br>"
                                       + "<b>Pat Sample</b>, 555-0100, Sample City, www.author.example<br>"
                                       + "Email: author at product period example<br><br>"
                                       + "Portions of this program are provided under license from Fazecast,<br>"
                                       + "with full info available at fazecast.github.io/jSerialComm<br>"
                                       + "Portions of this program are provided under license from Chris Sample,<br>"
                                       + "with full info available at launch4j.sourceforge.net<br>"
                                       + "Portions of this program are provided under license from Oracle,<br>"
                                       + "with full info available at www.java.com";

       /**
        * Holds one of the STATUS_ values; it is atomic so the button handlers can swap in a new
        * state and learn the old one in a single step.
        */
       static AtomicInteger status;
       /**
        * Counts timer ticks: it is set to zero in the constructor and goes up by one every 200 ms.
        */
       static int now;
       static Timer now_timer;
       /**
        * Guard flag that the refresh, clear and Run handlers set on entry and clear on exit, so a
        * second entry while it is set returns at once.
        */
       static AtomicBoolean button_is_down;
       /**
        * Ports found by the last make_port_list call; in each pick list, entry i (from 1) stands
        * for ports_avail[i-1], and entry 0 is " None ".
        */
       static SerialPort []ports_avail;
       /**
        * Non-daemon worker started by the Run button, so the JVM keeps running while it is alive.
        */
       static Thread run_thread;

       static JTextField script_file_field;
       static JCheckBox output_file_checkbox;
       static JComboBox []port_combobox;
       static JLabel []port_label;
       static JButton script_file_button;
       static JButton refresh_button;
       static JButton clear_button;
       static JButton run_button;
       static JButton pause_button;
       static JButton continue_button;
       static JButton stop_button;
       static JButton exit_button;
       static JLabel status_label;
       static JEditorPane splash_pane;
       static JScrollPane splash_scroll;
       static JTextArea show_area;
       static JScrollPane show_scroll;
       static JScrollPane show;
       static DefaultCaret show_caret;

       /**
        * Status codes double as indexes into status_comment, so they must stay 0 to 7 with no
        * gaps.
        */
       final static int STATUS_IDLE       = 0;
       final static int STATUS_PAUSING    = 1;
       final static int STATUS_PAUSED     = 2;
       final static int STATUS_CONTINUING = 3;
       final static int STATUS_LOADING    = 4;
       final static int STATUS_RUNNING    = 5;
       final static int STATUS_STOPPING   = 6;
       final static int STATUS_EXIT       = 7; // this should always be the highest

       public static void main(String []args)
              {
              new ComportCommander();
              }

       /**
        * Builds the window in a set order: widgets, initial status, port list, pack, splash text,
        * size, show, focus, then the timer.
        */
       public ComportCommander()
              {
              port_combobox = new JComboBox[PORTS];
              port_label = new JLabel[PORTS];
              button_is_down = new AtomicBoolean();
              status = new AtomicInteger();
              show_area = null;
              splash_pane = null;
              splash_scroll = null;
              run_thread = null;
              now = 0;

              // main title user interface
              setTitle("Comport Commander");

              // catch closing of the window
              setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
              // With DO_NOTHING_ON_CLOSE set above, closing the window goes only through
              // CloseTrapper, which applies the same rules as the Exit button.
              addWindowListener(new CloseTrapper());

              // set up the user interface
              setLayout(new GridBagLayout());

              // select script file button
              script_file_button = new JButton("Browse for Script File");
              script_file_button.addActionListener(this); // click is an ActionEvent
              add_item(script_file_button, 0, 1, 2, 1, 100, 100, 5, GBC_WEST, GBC_NONE);

              // refresh comport list button
              refresh_button = new JButton("<html><center>Refresh<br>Port&nbsp;&nbsp;List</center></html>");
              refresh_button.addActionListener(this); // click is an ActionEvent
              add_item(refresh_button, 5, 0, 2, 2, 100, 100, 5, GBC_CENTER, GBC_NONE);

              // clear display area button
              clear_button = new JButton("Clear Screen");
              clear_button.addActionListener(this); // click is an ActionEvent
              add_item(clear_button, 3, 1, 2, 1, 100, 100, 5, GBC_EAST, GBC_NONE);

              // Run button
              run_button = new JButton("Reset & Run");
              run_button.addActionListener(this); // click is an ActionEvent
              add_item(run_button, 0, 10, 1, 1, 100, 100, 5, GBC_CENTER, GBC_NONE);

              // Pause button
              pause_button = new JButton("Pause");
              pause_button.addActionListener(this); // click is an ActionEvent
              add_item(pause_button, 1, 10, 1, 1, 100, 100, 5, GBC_CENTER, GBC_NONE);

              // Continue button
              continue_button = new JButton("Continue");
              continue_button.addActionListener(this); // click is an ActionEvent
              add_item(continue_button, 2, 10, 1, 1, 100, 100, 5, GBC_CENTER, GBC_NONE);

              // Stop button
              stop_button = new JButton("Stop");
              stop_button.addActionListener(this); // click is an ActionEvent
              add_item(stop_button, 3, 10, 1, 1, 100, 100, 5, GBC_CENTER, GBC_NONE);

              // Exit button
              exit_button = new JButton("Exit");
              exit_button.addActionListener(this); // click is an ActionEvent
              add_item(exit_button, 4, 10, 1, 1, 100, 100, 5, GBC_CENTER, GBC_NONE);

              // comport letter labels
              for (int p = 0; p < PORTS; p++)
                  {
                  // 'A' plus p gives the letters A to H for the eight rows, each shown left of its
                  // pick list in column 6.
                  port_label[p] = new JLabel((char)('A' + p) + "");
                  add_item(port_label[p], 5, 2+p, 1, 1, 100, 100, 5, GBC_EAST, GBC_NONE);
                  }

              // status indicator
              status_label = new JLabel("1234567890");
              Font status_label_font = status_label.getFont();
              // The status font is twice the size of the default label font, in bold monospaced.
              status_label.setFont(new Font("monospaced", Font.BOLD, 2 * status_label_font.getSize()));
              // The red background only shows while the label is opaque, and update_status turns
              // that on for every state but idle.
              status_label.setOpaque(false);
              status_label.setBackground(Color.red);
              status_label.setHorizontalAlignment(JLabel.CENTER);
              add_item(status_label, 5, 10, 2, 1, 100, 100, 5, GBC_CENTER, GBC_BOTH);

              // output file checkbox
              output_file_checkbox = new JCheckBox("Output File", false);
              add_item(output_file_checkbox, 2, 1, 1, 1, 100, 100, 5, GBC_WEST, GBC_NONE);

              // script file text field
              script_file_field = new JTextField(NO_FILE_YET, 40);
              script_file_field.setEditable(true);
              add_item(script_file_field, 0, 0, 5, 1, 100, 100, 5, GBC_WEST, GBC_BOTH);

              // comport pick lists
              for (int p = 0; p < PORTS; p++)
                  {
                  // Every pick list starts with only " None " selected; make_port_list fills in
                  // the real ports before the window is shown.
                  port_combobox[p] = new JComboBox<String>();
                  port_combobox[p].addItem(" None ");
                  port_combobox[p].setEditable(false);
                  port_combobox[p].setSelectedIndex(0);
                  add_item(port_combobox[p], 6, 2+p, 1, 1, 100, 100, 5, GBC_WEST, GBC_NONE);
                  }

              // splash screen
              splash_pane = new JEditorPane("text/html", splash_text);
              splash_pane.setEditable(false);
              splash_pane.setFont(new Font("monospaced", Font.BOLD, 17));
              // The splash scroll pane sits in the same grid cell (0,2, five wide and eight high)
              // that unsplash later gives to the output area.
              splash_scroll = show = new JScrollPane(splash_pane, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
              add_item(splash_scroll, 0, 2, 5, 8, 10000, 10000, 5, GBC_CENTER, GBC_BOTH);

              // set up status indicator
              status.set(STATUS_IDLE);
              // Must run before pack so the label already shows its idle text and the controls
              // start in their idle enabled states.
              update_status();

              // set up comport list
              make_port_list();

              Toolkit tk = Toolkit.getDefaultToolkit();
              Dimension sd = tk.getScreenSize();
              // pack gives the frame its preferred size, which is the base for the sizing rule
              // below.
              pack();
              int packedw = getWidth();
              int packedh = getHeight();

              // update splash screen, adding comport info and setting size & position
              String s = null;
              // Either failure while reading the system properties leaves the text "Unavailable"
              // in place of the runtime vendor and version.
              try
                     {
                     s = System.getProperty("java.vendor") + " version " + System.getProperty("java.version");
                     }
              catch(SecurityException se)
                     {
                     s = "Unavailable";
                     }
              catch(IllegalArgumentException iae)
                     {
                     s = "Unavailable";
                     }
              splash_pane.setText(splash_text
                                  + "<br><br>JRE from " + s
                                  + "<br>Comport Commander detected <b>" + ports_avail.length + (ports_avail.length == 1 ? "</b> comport" : "</b> comports")
                                  + "<br>Packed frame size " + packedw + "x" + packedh
                                 );

              // If the packed size plus a margin of 200 by 150 fits on screen, the frame takes the
              // midpoint between that and the screen size, and is centred. For a packed 800x600 on
              // a 1920x1080 screen: width (1000+1920)/2 = 1460, height (750+1080)/2 = 915, placed
              // at (230, 82).
              if (packedw + 200 <= sd.width && packedh + 150 <= sd.height)
                 {
                 int chosenw = (packedw + 200 + sd.width) / 2;
                 int chosenh = (packedh + 150 + sd.height) / 2;
                 setSize(chosenw, chosenh);
                 setLocation((sd.width - chosenw)/2, (sd.height - chosenh)/2);
                 }
              else
                 {
                 // If the packed frame plus its margin does not fit, the window is maximised.
                 setExtendedState(JFrame.MAXIMIZED_BOTH);
                 }
              setVisible(true);

              // make the script file button the default and give it the focus
              getRootPane().setDefaultButton(script_file_button);
              script_file_button.requestFocusInWindow();
              script_file_button.requestFocus();

              // start a timer so we can update  once every [200] millisecs
              now_timer = new Timer(200, this); // action done on timeout
              // The timer fires on the event thread every 200 ms and calls actionPerformed, which
              // only bumps now.
              now_timer.start();
              }

       // timeout handler and widgets action handler for everything else
       @Override public void actionPerformed(ActionEvent e)
              {
              // Each event is matched by its source against the timer and the buttons, and only
              // the first matching branch runs.
              if (e.getSource() == now_timer)
                 {
                 now++;
                 }
              else if (e.getSource() == script_file_button)
                 {
                 // Single-file, files-only chooser; on cancel the field keeps its old text.
                 JFileChooser fc = new JFileChooser();
                 fc.setDialogTitle("Select Script File");
                 fc.setMultiSelectionEnabled(false); // no multiple selection
                 fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                 int hit = fc.showDialog(this, "Select");
                 if (hit == JFileChooser.APPROVE_OPTION)
                    {
                    File f = fc.getSelectedFile();
                    String pn = f.getPath();
                    // Because of the added space, a browsed path never equals NO_FILE_YET.
                    script_file_field.setText(" " + pn); // leading space cosmetic only
                    }
                 }
              else if (e.getSource() == refresh_button)
                 {
                 // getAndSet returns true if another refresh, clear or run is still in progress,
                 // so this click is dropped.
                 if (button_is_down.getAndSet(true)) return;
                 unsplash();
                 // Moving the caret to the end first keeps the view at the bottom when
                 // make_port_list appends its count line; a bad position is ignored.
                 int end_of_area = show_area.getDocument().getLength();

                 // important below  vvv    for proper scrolling to the end
                 try { show_area.setCaretPosition(end_of_area); }
                 catch (IllegalArgumentException e1) { /* bad positive integer errors irrelevent */ }
                 // Reloads every pick list, which also sets each of them back to " None ".
                 make_port_list();
                 button_is_down.set(false);
                 }
              else if (e.getSource() == clear_button)
                 {
                 // unsplash makes sure show_area exists before it is cleared.
                 if (button_is_down.getAndSet(true)) return;
                 unsplash();
                 show_area.setText("");
                 button_is_down.set(false);
                 }
              else if (e.getSource() == run_button)
                 {
                 if (button_is_down.getAndSet(true)) return;
                 unsplash();
                 int end_of_area = show_area.getDocument().getLength();
                 try { show_area.setCaretPosition(end_of_area); }
                 catch (IllegalArgumentException e1) { /* bad positive integer errors irrelevent */ }
                 String sname = script_file_field.getText();
                 // Only the exact default text counts as "no file"; any other text, including an
                 // edited one, goes on to start a run.
                 if (sname.equals(NO_FILE_YET))
                    {
                    show_area.append("\n Use browse button to select script file !");
                    button_is_down.set(false);
                    return;
                    }

                 // The run happens on its own thread so the event thread stays free to handle
                 // Pause, Stop and the timer.
                 run_thread = new ComportCommanderRun();
                 run_thread.setName("ComportCommanderRun");
                 run_thread.setDaemon(false);
                 run_thread.start();

                 // Set after the thread starts; LOADING disables the setup controls and enables
                 // Pause and Stop.
                 status.set(STATUS_LOADING);
                 update_status();
                 button_is_down.set(false);
                 }
              else if (e.getSource() == pause_button)
                 {
                 // If nothing was running, the swap is undone, so a stray click leaves the state
                 // idle; e.g. status 0 swaps to 1, sees 0, and goes back to 0.
                 if (status.getAndSet(STATUS_PAUSING) == STATUS_IDLE) status.set(STATUS_IDLE); // abort
                 update_status();
                 }
              else if (e.getSource() == continue_button)
                 {
                 // Scrolls to the end before resuming so new output shows at the bottom.
                 int end_of_area = show_area.getDocument().getLength();
                 try { show_area.setCaretPosition(end_of_area); }
                 catch (IllegalArgumentException e1) { /* bad positive integer errors irrelevent */ }
                 // Same swap-and-undo as Pause: CONTINUING is kept only when some run state was
                 // set before.
                 if (status.getAndSet(STATUS_CONTINUING) == STATUS_IDLE) status.set(STATUS_IDLE); // abort
                 update_status();
                 }
              else if (e.getSource() == stop_button)
                 {
                 // STOPPING disables every control in update_status until the state changes again.
                 if (status.getAndSet(STATUS_STOPPING) == STATUS_IDLE) status.set(STATUS_IDLE); // abort
                 update_status();
                 }
              else if (e.getSource() == exit_button)
                 {
                 // When idle, the process ends here at once; otherwise the state stays EXIT, and
                 // since update_status has no branch for EXIT, the controls keep their current
                 // enabled states.
                 if (status.getAndSet(STATUS_EXIT) == STATUS_IDLE)
                    {
                    System.exit(0);
                    }
                 update_status();
                 }
              }

       /**
        * Window listener in which only windowClosing acts; the other methods are empty.
        */
       private class CloseTrapper implements WindowListener
                     {
                     @Override public void windowActivated(WindowEvent e)
                            {
                            return;
                            }

                     @Override public void windowClosed(WindowEvent e)
                            {
                            return;
                            }

                     @Override public void windowClosing(WindowEvent e)
                            {
                            // Same rule as the Exit button: exit at once if idle, otherwise leave
                            // STATUS_EXIT set and refresh the label.
                            if (status.getAndSet(STATUS_EXIT) == STATUS_IDLE)
                               {
                               System.exit(0);
                               }
                            update_status();
                            return;
                            }

                     @Override public void windowDeactivated(WindowEvent e)
                            {
                            return;
                            }

                     @Override public void windowDeiconified(WindowEvent e)
                            {
                            return;
                            }

                     @Override public void windowIconified(WindowEvent e)
                            {
                            return;
                            }

                     @Override public void windowOpened(WindowEvent e)
                            {
                            return;
                            }
                     }

       /**
        * Prepares the output area on first use; the refresh, clear and Run handlers call it before
        * they touch show_area.
        */
       void unsplash()
            {
            if (splash_scroll.isVisible()) { splash_scroll.setVisible (false); }
            // show_area is built only once, and later calls just leave the splash hidden.
            if (show_area == null)
               {
               show_area = new JTextArea(10, 40);
               show_area.setFont(new Font("monospaced", Font.BOLD, 17));
               show_area.setEditable(false);
               show_area.setLineWrap(true);
               show_area.setWrapStyleWord(true);
               show_caret = (DefaultCaret) show_area.getCaret();
               // ALWAYS_UPDATE moves the caret with every append, so the scroll pane follows new
               // text even when it comes from outside the event thread.
               show_caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
               show_scroll = new JScrollPane(show_area, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
               // Takes the grid cell the splash used, with the same large weights, so it fills
               // most of the window.
               add_item(show_scroll, 0, 2, 5, 8, 10000, 10000, 5, GBC_CENTER, GBC_BOTH);
               // The frame is already visible, so the layout must be redone and repainted for the
               // new component to show.
               revalidate();
               repaint();
               }
            }

       /**
        * Indexed by status, so its eight entries must stay in the order of STATUS_IDLE to
        * STATUS_EXIT.
        */
       final static String []status_comment =
                               { "   Idle  ",
                                 " Pausing ",
                                 " Paused ",
                                 " Continue ",
                                 " Loading ",
                                 " Running ",
                                 " Stopping ",
                                 "   Exit   ",
                               };
       /**
        * Sets the label text from status, makes it opaque (red) for any non-idle state, then
        * enables or disables the controls for the state; for EXIT no branch runs and the enabled
        * states stay as they were.
        */
       public static void update_status()
              {
              status_label.setText(status_comment[status.get()]);
              status_label.setOpaque(status.get() != STATUS_IDLE);
              // Idle: all setup controls, Run and Exit are on; Pause, Continue and Stop are off.
              if (status.get() == STATUS_IDLE)
                 {
                 script_file_button.setEnabled(true);
                 script_file_field.setEnabled(true);
                 refresh_button.setEnabled(true);
                 run_button.setEnabled(true);
                 pause_button.setEnabled(false);
                 continue_button.setEnabled(false);
                 stop_button.setEnabled(false);
                 exit_button.setEnabled(true);
                 clear_button.setEnabled(true);
                 output_file_checkbox.setEnabled(true);
                 for (int p = 0; p < PORTS; p++)
                     {
                     port_combobox[p].setEnabled(true);
                     port_label[p].setEnabled(true);
                     }
                 }
              // Pausing or continuing is in progress, so only Stop stays usable.
              if (status.get() == STATUS_PAUSING || status.get() == STATUS_CONTINUING)
                 {
                 script_file_button.setEnabled(false);
                 script_file_field.setEnabled(false);
                 refresh_button.setEnabled(false);
                 run_button.setEnabled(false);
                 pause_button.setEnabled(false);
                 continue_button.setEnabled(false);
                 stop_button.setEnabled(true);
                 exit_button.setEnabled(false);
                 clear_button.setEnabled(false);
                 output_file_checkbox.setEnabled(false);
                 for (int p = 0; p < PORTS; p++)
                     {
                     port_combobox[p].setEnabled(false);
                     port_label[p].setEnabled(false);
                     }
                 }
              // Paused: Continue and Stop are the only controls that work.
              if (status.get() == STATUS_PAUSED)
                 {
                 script_file_button.setEnabled(false);
                 script_file_field.setEnabled(false);
                 refresh_button.setEnabled(false);
                 run_button.setEnabled(false);
                 pause_button.setEnabled(false);
                 continue_button.setEnabled(true);
                 stop_button.setEnabled(true);
                 exit_button.setEnabled(false);
                 clear_button.setEnabled(false);
                 output_file_checkbox.setEnabled(false);
                 for (int p = 0; p < PORTS; p++)
                     {
                     port_combobox[p].setEnabled(false);
                     port_label[p].setEnabled(false);
                     }
                 }
              // Loading or running: Pause and Stop are on, and every setup control is locked.
              if (status.get() == STATUS_LOADING || status.get() == STATUS_RUNNING)
                 {
                 script_file_button.setEnabled(false);
                 script_file_field.setEnabled(false);
                 refresh_button.setEnabled(false);
                 run_button.setEnabled(false);
                 pause_button.setEnabled(true);
                 continue_button.setEnabled(false);
                 stop_button.setEnabled(true);
                 exit_button.setEnabled(false);
                 clear_button.setEnabled(false);
                 output_file_checkbox.setEnabled(false);
                 for (int p = 0; p < PORTS; p++)
                     {
                     port_combobox[p].setEnabled(false);
                     port_label[p].setEnabled(false);
                     }
                 }
              // While stopping, every control is disabled, Stop included.
              if (status.get() == STATUS_STOPPING)
                 {
                 script_file_button.setEnabled(false);
                 script_file_field.setEnabled(false);
                 refresh_button.setEnabled(false);
                 run_button.setEnabled(false);
                 pause_button.setEnabled(false);
                 continue_button.setEnabled(false);
                 stop_button.setEnabled(false);
                 exit_button.setEnabled(false);
                 clear_button.setEnabled(false);
                 output_file_checkbox.setEnabled(false);
                 for (int p = 0; p < PORTS; p++)
                     {
                     port_combobox[p].setEnabled(false);
                     port_label[p].setEnabled(false);
                     }
                 return;
                 }
              }

       /**
        * Reads the port list again and rebuilds all eight pick lists from it, each one set back to
        * " None ".
        */
       void make_port_list()
            {
            ports_avail = SerialPort.getCommPorts();

            // s first holds the plural word for the message, then the loop below reuses it for
            // each entry's text.
            String s = (ports_avail.length == 1 ? " comport" : " comports");
            // show_area is still null during construction, so the count line is only written after
            // unsplash has made it.
            if (show_area != null)
               {
               show_area.append("\n Comport Commander detected " + ports_avail.length + s);
               }
            for (int p = 0; p < PORTS; p++)
                {
                port_combobox[p].removeAllItems();
                port_combobox[p].addItem(" None ");
                port_combobox[p].setSelectedIndex(0);
                for (int a = 0; a < ports_avail.length; a++)
                    {
                    String dn = ports_avail[a].getDescriptivePortName();
                    String sn = ports_avail[a].getSystemPortName();
                    // If the system name is longer than two characters and is already in the
                    // descriptive name, only the descriptive name is shown; for system "COM3" and
                    // descriptive "USB Serial (COM3)" the entry is " USB Serial (COM3)", otherwise
                    // it is " [sn] dn".
                    if (sn.length() > 2 && dn.contains(sn))
                       {
                       // descriptive name already includes the system port name
                       s = " " + dn;
                       }
                    else
                       {
                       // put the OS string first
                       s = " [" + sn + "] " + dn;
                       }
                    // Entries are added in ports_avail order, so pick-list index and port index
                    // stay one apart.
                    port_combobox[p].addItem(s);
                    }
                }
            }

       /**
        * These instance fields get their values before the constructor body runs, so they are
        * ready for its add_item calls.
        */
       final int GBC_CENTER     = GridBagConstraints.CENTER;
       final int GBC_NORTH      = GridBagConstraints.NORTH;
       final int GBC_SOUTH      = GridBagConstraints.SOUTH;
       final int GBC_EAST       = GridBagConstraints.EAST;
       final int GBC_WEST       = GridBagConstraints.WEST;
       final int GBC_NONE       = GridBagConstraints.NONE;
       final int GBC_BOTH       = GridBagConstraints.BOTH;
       final int GBC_HORIZONTAL = GridBagConstraints.HORIZONTAL;
       final int GBC_VERTICAL   = GridBagConstraints.VERTICAL;

       // addItem with GridBagLayout for proper placement
       void add_item( JComponent itm, int pos_x, int pos_y, int width, int height,
                      int weight_x, int weight_y, int gap, int anchor, int fill)
            {
            // A new constraints object per call, so no settings carry over from one widget to the
            // next.
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = pos_x;
            gbc.gridy = pos_y;
            gbc.gridwidth = width;
            gbc.gridheight = height;
            // The int weights become doubles; the display panes use 10000 against 100 for the
            // other widgets, so they get nearly all the spare space.
            gbc.weightx = weight_x; // relative amount of horizontal space they should receive
            gbc.weighty = weight_y; // relative amount of vertical space they should receive
            // The same gap is used on all four sides of the cell.
            gbc.insets= new Insets(gap, gap, gap, gap);
            gbc.anchor = anchor;
            gbc.fill = fill; // resize if (GBC_NONE, _HORIZONTAL, _VERTICAL, _BOTH)
            add(itm, gbc);
            }
       }
