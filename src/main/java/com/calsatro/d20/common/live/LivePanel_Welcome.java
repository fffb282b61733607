/*
 * Builds the welcome screen: a title, a scrollable list of license files found on disk with Player
 * and Judge buttons for each, a login form and a memory setting row. initialize fills the form
 * from a system property and saved preferences, rebuilds the license list on the Swing thread, and
 * may auto-click a button chosen by a JVM property. Pressing a license button runs
 * verifyLicenseFile on a background task. That method checks the file's fields through
 * LicenseVerifier and, for trial products, runs a timed exchange with a remote verification server
 * before it switches panels. Login, password reset and account creation are handed to other panels
 * or to the browser.
 */
package com.calsatro.d20.common.live;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.control.event.ProgressListener;
import com.lorbenix.common.exception.InvalidStateException;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.common.util.net.CommunicationException;
import com.calsatro.common.util.net.HTTPRequest;
import com.calsatro.common.util.net.HTTPResponse;
import com.calsatro.d20.D20;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.ActionLinkButton;
import com.calsatro.d20.common.lf.PuffPane;
import com.calsatro.d20.common.options.MemoryViaLauncherWRP;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20.pc.PC;
import com.calsatro.license.LicenseVerifier;
import com.calsatro.util.BrowserLauncher;
import com.lorbenix.common.control.exception.InitializationException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class LivePanel_Welcome extends LivePanel_Abstract {
  /**
   * System property holding a password that initialize copies into the password field; it is read
   * only through peekPassword.
   */
  private static final String PASSWORD_PROPERTY_KEY = "MarketplacePassword";

  /**
   * Name of the system property, set for example with -DApp=PC, that deriveTargetApplicationKey
   * reads to pick a target for auto-selection.
   */
  public static final String AUTO_SELECT_APPLICATION_KEY = "App";

  /**
   * Property value mapped to DM.class by deriveTargetApplicationKey.
   */
  private static final String AUTO_SELECT_JUDGE = "DM";

  /**
   * Property value mapped to PC.class by deriveTargetApplicationKey.
   */
  public static final String AUTO_SELECT_PLAYER = "PC";

  /**
   * Locator fetched with GET; its response body is taken as the real reset page address, which is
   * accepted only if its host matches this URL's host.
   */
  private static final String PASSWORD_RESET_URL = "http://www.vendor.example/passwordReset";

  /**
   * Opened instead whenever the locator request or its host and protocol check fails.
   */
  private static final String PASSWORD_RESET_FALLBACK_URL = "http://www.vendor.example/resetPassword_UnderConstruction.html";

  /**
   * Locator fetched with GET; its response body names the server that receives the trial ticket.
   */
  private static final String VERIFIER_URL = "http://www.vendor.example/verifier";

  /**
   * One-column grid holding one row per license file; it is emptied and refilled on each
   * initialize call.
   */
  private JComponent licensesPanel;

  private JTextField usernameField;

  private JPasswordField passwordField;

  private JButton loginButton;

  /**
   * Set true by buildContent and cleared once initialize starts the slideshow; it also gates
   * auto-selection in initialize.
   */
  private boolean showSlideshow;

  /**
   * Shows the formatted memory setting; the edit callback overwrites it with a restart notice.
   */
  private JLabel memoryLabel;

  /**
   * Limits the welcome hint to one showing per panel instance, since initialize runs again after
   * each license deletion.
   */
  private boolean hintShown = false;

  @Override
  protected JComponent buildContent() {
    // Arms the one-time slideshow before any initialize call; the licenses panel built below is
    // the one initialize later fills.
    this.showSlideshow = true;

    JComponent content = PanelFactory.newClearPanel(new BorderLayout(0, 4));

    content.add(buildContent_Title("Welcome to d20Pro v" + D20.VERSION), BorderLayout.NORTH);
    content.add(buildLicensesPanel(), BorderLayout.CENTER);
    content.add(buildFooter(), BorderLayout.SOUTH);

    return content;
  }

  private JComponent buildFooter() {
    JComponent footer = PanelFactory.newClearPanel();
    footer.add(buildLoginPanel(), BorderLayout.NORTH);
    // Stacks the login form above the memory row.
    footer.add(buildMemoryPanel(), BorderLayout.SOUTH);
    return footer;
  }

  private JComponent buildMemoryPanel() {
    // Runs after the memory edit action applies a change; it swaps the label text for a restart
    // notice in italics instead of showing the new value.
    SafeRunnable callback = new SafeRunnable(MemoryViaLauncherWRP.class + " callback") {
      @Override
      protected void safeRun() {
        memoryLabel.setText("Restart d20Pro to apply memory changes.");
        D20LF.F.goItalic(memoryLabel);
      }
    };

    memoryLabel = LAF.Label.dialogLeft("---");
    // The placeholder text is replaced right away by the current setting as formatted by
    // MemoryViaLauncherWRP.
    memoryLabel.setText(MemoryViaLauncherWRP.formatMemory());

    JComponent memoryPanel = PanelFactory.newClearPanel();
    memoryPanel.setBorder(D20LF.Brdr.padded(4, 20, 4, 20));
    memoryPanel.add(memoryLabel, BorderLayout.CENTER);
    // The edit action gets the memory panel as its parent and the callback to run once a change is
    // made.
    memoryPanel.add(LAF.Button.common(MemoryViaLauncherWRP.buildEditAction(memoryPanel, callback)), BorderLayout.EAST);
    return new PuffPane(memoryPanel);
  }

  private JComponent buildLicensesPanel() {
    // Zero rows with one column lets the grid grow by one row per added license panel.
    this.licensesPanel = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));

    // The container comes from buildContent_Center and its layout is replaced here.
    JComponent licenses = buildContent_Center();
    licenses.setLayout(new BorderLayout(0, 2));
    licenses.add(buildContent_ClearLabel("Click Player/Judge to join/host a game:", 0x02, 16), BorderLayout.NORTH);
    // Wrapping the grid in a north-hugging panel keeps rows packed at the top, inside a scroll
    // pane that scrolls only vertically.
    licenses.add(LAF.Area.sPane(PanelFactory.newHuggingPanelN(licensesPanel), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);

    return new PuffPane(licenses);
  }

  private JComponent buildLoginPanel() {
    // The fields are kept in instance fields so that initialize can fill them and LoginAction can
    // read them.
    usernameField = D20LF.T.field("", 20);
    passwordField = D20LF.T.pass("", 20);
    loginButton = LAF.Button.ok(new LoginAction());

    // Pressing Enter in either text field presses the login button, so both paths run the same
    // LoginAction.
    D20LF.ButtonPresserAction bpa = new D20LF.ButtonPresserAction(loginButton);
    usernameField.addActionListener(bpa);
    passwordField.addActionListener(bpa);

    // Labels in the first column line up by index with the fields in the second.
    JComponent[] col_1 = buildContent_Clears(new String[]{"Username:", "Password:"}, 20);
    JComponent[] col_2 = {usernameField, passwordField};

    JPanel loginCorner = PanelFactory.newClearPanel();

    JComponent bottom = buildContent_South();
    bottom.setLayout(new BorderLayout(4, 2));

    ActionLinkButton registerLabel = new ActionLinkButton("Create Account.", new RegisterAction());
    JComponent head = PanelFactory.newClearPanel();
    head.add(buildContent_ClearLabel("Login to download a license or", 2, 15), BorderLayout.WEST);
    head.add(registerLabel, BorderLayout.EAST);
    bottom.add(PanelFactory.newFloatingPanelH(head), BorderLayout.NORTH);

    JComponent center = PanelFactory.newClearPanel(new BorderLayout());
    center.add(D20LF.Pnl.labeled(col_1, col_2, 0), BorderLayout.CENTER);

    JComponent interaction = PanelFactory.newClearPanel();
    JComponent interactionAnchor = PanelFactory.newHuggingPanelE(loginButton);
    interactionAnchor.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
    // Forgot Password sits at the left and the login button at the right of the same row.
    interaction.add(new ActionLinkButton("Forgot Password?", new ForgotPWAction()), BorderLayout.WEST);
    interaction.add(interactionAnchor, BorderLayout.EAST);
    interaction.setBorder(D20LF.Brdr.padded(0, 0, 4, 0));
    center.add(interaction, BorderLayout.SOUTH);

    bottom.add(center, BorderLayout.CENTER);
    bottom.add(loginCorner, BorderLayout.SOUTH);
    return new PuffPane(bottom);
  }

  /**
   * Returns an empty string when the property is not set, so the password field is then cleared.
   */
  public static String peekPassword() {
    return System.getProperty(PASSWORD_PROPERTY_KEY, "");
  }

  @Override
  protected void initialize() {
    // Resets the panel for display: it clears and refills the form and the license list on the
    // Swing thread, then starts one-time effects. It runs again after a license is deleted, so
    // each step must tolerate repeated calls.
    LiveFrameWRP wrp = accessWRP();
    final BlockerView blockable = wrp.accessBlockable();
    blockable.updateMessage("");
    final LivePreferences prefs = wrp.prefRead();

    D20LF.swingSafe(new SafeRunnable(getClass().getName() + ".initialize-1") {
      @Override
      protected void safeRun() {
        // Fills the password field on every call, overwriting anything typed before.
        LivePanel_Welcome.this.passwordField.setText(LivePanel_Welcome.peekPassword());

        if (prefs.hasUsername()) {
          String username = prefs.getUsername();
          LivePanel_Welcome.this.usernameField.setText(username);
          // With a saved username, focus goes to the password field so that only the password
          // remains to be typed.
          blockable.setComponentRequestingFocus(LivePanel_Welcome.this.passwordField);
        }

        // Old rows are removed before the second task adds fresh ones, so repeated calls do not
        // duplicate licenses.
        LivePanel_Welcome.this.licensesPanel.removeAll();
      }
    }, true);

    // The file scan runs on the calling thread, between the two Swing tasks.
    final File[] files = collectLicensesOffDisk();
    D20LF.swingSafe(new SafeRunnable(getClass().getName() + ".initialize-2") {
      @Override
      protected void safeRun() {
        ArrayList<LivePanel_Welcome.ExistingLicensePanel> panels = new ArrayList<>();

        // A null or empty file array shows a single placeholder row instead of license panels.
        if (null == files || files.length < 1)
          LivePanel_Welcome.this.licensesPanel.add(PanelFactory.newFloatingPanelH(buildContent_TintLabel("no licenses found", 20)));
        else {
          for (File file : files) {
            try {
              // Building a row reads the license; any exception from that read drops only this
              // file, logs it and moves on to the next.
              LivePanel_Welcome.ExistingLicensePanel lp = new LivePanel_Welcome.ExistingLicensePanel(file);
              panels.add(lp);
              LivePanel_Welcome.this.licensesPanel.add(lp.buildContent());
            } catch (Exception e1) {
              LoggingManager.warn(LivePanel_Welcome.class, "Invalid license", e1);
            }
          }
        }

        // Forces a relayout after rows were removed and added.
        LivePanel_Welcome.this.powerValidate();

        // Focus goes to the username field when it is empty, otherwise to the password field; for
        // example, a saved username sends focus to the password.
        blockable.setComponentRequestingFocus(LivePanel_Welcome.this.usernameField.getText().isEmpty() ? LivePanel_Welcome.this.usernameField : LivePanel_Welcome.this.passwordField);

        // Auto-selection is tried only while the slideshow flag is still set and at least one
        // license row was built.
        if (LivePanel_Welcome.this.showSlideshow && !panels.isEmpty())
          LivePanel_Welcome.notifyAutoSelect(panels);
      }
    }, true);


    // Once the flag is cleared here, later initialize calls, such as after a delete, neither
    // restart the slideshow nor find the flag set for auto-selection.
    if (this.showSlideshow) {
      wrp.accessSlideshow().startSlideshow();
      this.showSlideshow = false;
    }

    // The hint is triggered once per instance.
    if (!this.hintShown) {
      wrp.accessHints().triggerHint("welcome");
      this.hintShown = true;
    }
  }

  /**
   * Clicks the first enabled button for the target named by the JVM property, trying rows in list
   * order; nothing happens when the property is absent or unrecognized, or when no row has that
   * button enabled.
   */
  private static void notifyAutoSelect(final ArrayList<LivePanel_Welcome.ExistingLicensePanel> licensePanels) {
    Class<?> applicationFromJVM = deriveTargetApplicationKey();
    if (null == applicationFromJVM)
      return;

    // With DM.class each row's Judge button is tried; with PC.class its Player button is tried.
    final boolean isDM = DM.class.equals(applicationFromJVM);
    final boolean isPlayer = PC.class.equals(applicationFromJVM);
    if (!isDM && !isPlayer)
      return;

    // The clicks are deferred to a later Swing event so they run after the current task finishes
    // adding the rows; doClick runs the button's action, which starts a ChosenLicenseTask.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        for (LivePanel_Welcome.ExistingLicensePanel lp : licensePanels) {
          JButton toUse = isDM ? lp.judgeButton : lp.playerButton;
          if (toUse.isEnabled()) {
            toUse.doClick();
            return;
          }
        }
      }
    });
  }

  /**
   * Posts the URL-encoded ticket to the located server and returns the raw response body. A body
   * that parses as a negative integer is treated as busy and fails like any other error; a
   * non-numeric body or a non-negative number passes through unchanged for decoding.
   */
  private static String requestTrialTicket(ProgressListener listener, URL verifierURL, String ticket) throws InitializationException {
    listener.updateMessage("Retrieving trial verification...");
    String requestPayload = null;
    String encodedTicket = null;
    try {
      // UTF-8 is always supported by the JVM, so this failure is reported as an invalid state
      // rather than a recoverable error.
      encodedTicket = URLEncoder.encode(ticket, "UTF-8");
    } catch (UnsupportedEncodingException uee) {
      throw new InvalidStateException("Unable to URLEncode trial ticket", uee);
    }
    // The body is form-encoded: m is set to ticket and p to the encoded ticket.
    requestPayload = "m=ticket&p=" + encodedTicket;
    String response = null;
    try {
      // After URL encoding the payload is plain ASCII, so the platform default charset in getBytes
      // does not change its bytes.
      HTTPRequest httpRequest = HTTPRequest.newPostRequest(verifierURL.toString(), requestPayload.getBytes());

      HTTPResponse httpResponse = httpRequest.invoke();

      // A non-success status becomes a CommunicationException so that it reaches the shared error
      // handling below.
      if (!httpResponse.hasSuccessfulCode()) {
        throw new CommunicationException("Failed invoking URL: " + verifierURL.toString());
      }

      response = httpResponse.convertDataResponseToString();

      try {
        // For example, a body of -3 fails as busy, while 5 or a non-numeric string is kept as the
        // response.
        int busyCode = Integer.parseInt(response);

        if (busyCode < 0) {
          throw new Exception("Trial Verification Server is busy. busyCode: " + busyCode);
        }
      } catch (NumberFormatException nfe) {
        ;
      }
    } catch (Exception e) {
      // The listener must also be a JComponent, since it is cast to serve as the dialog parent;
      // the error dialogs are shown before the exception is rethrown.
      JComponent parentComponent = (JComponent) listener;
      listener.updateMessage("Error.");
      D20LF.Dlg.showError(parentComponent, "Error communicating with the Trial Verification Server.\n\nUnable to verify the Trial License. Please try again. If this problem continues, please contact support@vendor.example for help.");

      String errorMessage = "Error communicating with the Trial Verification Server. URL: " + verifierURL.toString();
      if (e instanceof CommunicationException) {
        CommunicationException ce = (CommunicationException) e;

        // The server's response is appended to the logged message only when the exception carries
        // one.
        if (ce.isResponseAvailable()) {
          errorMessage = errorMessage + ", details - " + ce.getResponse().toString();
        }
      }

      D20LF.Dlg.showError(parentComponent, "Unable to validate trial");
      // SilentInitException carries the detailed message after the user has already seen the
      // dialogs.
      throw new D20.SilentInitException(errorMessage, e);
    }

    return response;
  }


  /**
   * Decodes the server's answer, checks it against the random values sent in the ticket, and on
   * success stores derived values in three system properties. Every failure inside the checks,
   * including expiry, ends as an InitializationException.
   */
  private static void verifyTrialResponse(ProgressListener listener, Properties trialItems, String response) throws InitializationException {
    long verifyStartTS;
    listener.updateMessage("Decoding response...");
    verifyStartTS = System.currentTimeMillis();
    Properties trialResponse = null;
    try {
      trialResponse = (Properties) LicenseVerifier.getInstance().decodeTrialVerification(response);
      // Each phase is padded with pauseUntil, so decoding takes at least 2 seconds and
      // verification at least 5.
      pauseUntil(verifyStartTS, 2000);
    } catch (Exception e) {
      listener.updateMessage("Error.");
      throw new InitializationException("Error communicating with the Trial Verification Server.\n\nUnable to decode the response from the Trial Verification Server. Please try again. If this problem continues, please contact support@vendor.example for help.", e);
    }

    // Holds the server's CTS; it stays 1 only if parsing fails before it is assigned.
    long cts = 1;
    verifyStartTS = System.currentTimeMillis();
    listener.updateMessage("Verifying response...");
    try {
      // Values sent in the ticket, read back from the properties built by buildTrialTicket; a
      // missing or non-numeric entry throws and fails the validation.
      long R = Long.parseLong(trialItems.getProperty("R"));
      long T = Long.parseLong(trialItems.getProperty("T"));
      long TT = Long.parseLong(trialItems.getProperty("TT"));
      long TTT = Long.parseLong(trialItems.getProperty("TTT"));

      cts = Long.parseLong(trialResponse.getProperty("CTS"));
      // Matching values parsed from the decoded server response.
      long R1 = Long.parseLong(trialResponse.getProperty("R"));
      long T1 = Long.parseLong(trialResponse.getProperty("T"));
      long TT2 = Long.parseLong(trialResponse.getProperty("TT"));
      long TTT3 = Long.parseLong(trialResponse.getProperty("TTT"));

      // Verify.
      if (R1 != R + 1) {
        // The response's R must equal the sent R plus one; for example, a sent R of 41 needs 42
        // back.
        throw new Exception("Incorrect R in response");
      }
      // Parity of CTS is taken before the expiry check and later decides both the TS adjustment
      // and the third stored property.
      boolean evenTS = (cts % 2) == 0;

      // A CTS of zero or less means expiry; this exception is caught below and rewrapped as the
      // cause of the generic failure.
      if (cts <= 0) {
        listener.updateMessage("Trial License expired.");
        throw new InitializationException("Your Trial License has expired.");
      }

      long TS = 0;
      long PK = 0;
      // The branch is chosen by the response values: a T1 divisible by 3 uses TT2 and the sent
      // TTT; otherwise an even TT2 uses TTT3 and the sent T; any other combination is rejected.
      // For example, T1 = 9, CTS = 5 and TT2 = 4 give TS = 20.
      if ((T1 % 3) == 0) {
        TS = cts * TT2;
        PK = TTT3 + TTT * R1;
      } else if ((TT2 % 2) == 0) {
        TS = cts * TTT3;
        PK = TTT3 + T * R1;
      } else {
        throw new Exception("Invalid T in response");
      }

      // An odd CTS adds one, so in the example above CTS = 5 turns TS from 20 into 21.
      if (!evenTS) {
        TS += 1;
      }

      listener.updateMessage("Successfully validated...");
      // Pads verification so it takes at least 5 seconds from when it began.
      pauseUntil(verifyStartTS, 5000);

      // Store the results in system properties.
      System.setProperty("TrialSuccessTS", String.valueOf(TS));
      // These properties are the only output of the trial check; the method returns nothing.
      System.setProperty("TrialSuccessTS2", String.valueOf(PK));
      System.setProperty("TrialSuccessTS3", String.valueOf(evenTS));
    } catch (Exception e) {
      // Wraps both format errors and the expiry exception, so callers see one message with the
      // reason as its cause.
      throw new InitializationException("Unable to validate Trial License.", e);
    }
  }

  /**
   * Sleeps until at least until milliseconds have passed since from. For example, from 1000, until
   * 3000 and a current time of 1800 give 800 elapsed and a 2200 ms sleep. It returns at once if
   * the time has already passed, and an interrupted sleep simply ends the wait early.
   */
  private static void pauseUntil(long from, long until) {
    long howLong = System.currentTimeMillis() - from;
    if (howLong < until) {
      try {
        Thread.currentThread();
        Thread.sleep(until - howLong);
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Runs the trial check in four steps, each reporting progress to the listener: locate the
   * server, build a ticket, send it and verify the answer. startTS is reset after each step, so
   * every step is padded to its own minimum duration.
   */
  private static void verifyTrialLicense(ProgressListener listener) throws InitializationException {
    long startTS;
    listener.updateMessage("Preparing for trial license verification...");
    startTS = System.currentTimeMillis();
    // The first pause counts from the instant just taken, so it always waits about the full 3
    // seconds.
    pauseUntil(startTS, 3000);
    startTS = System.currentTimeMillis();

    URL verifierURL = locateVerificationServer(listener);

    pauseUntil(startTS, 2000);
    startTS = System.currentTimeMillis();

    // The ticket is sent to the server, while the plain properties are kept to check the response
    // against.
    Object[] tuple = buildTrialTicket(listener);
    String ticket = (String) tuple[0];
    Properties trialItems = (Properties) tuple[1];

    pauseUntil(startTS, 3000);
    startTS = System.currentTimeMillis();

    String response = requestTrialTicket(listener, verifierURL, ticket);

    pauseUntil(startTS, 3000);

    // Verification has its own internal pauses, so none is added after it.
    verifyTrialResponse(listener, trialItems, response);
  }

  /**
   * Resolves the trial server in two steps: a GET to the fixed locator, whose body must then be a
   * valid URL and is returned. A failed request raises InitializationException; a malformed body
   * shows a dialog and throws SilentInitException.
   */
  private static URL locateVerificationServer(ProgressListener listener) throws InitializationException {
    listener.updateMessage("Locating verification server...");
    URL verifierURL = null;
    String urlStr = "";
    try {
      // The constant is fixed, so a malformed URL here is treated as an invalid state.
      verifierURL = new URL(VERIFIER_URL);
    } catch (MalformedURLException mue) {
      throw new InvalidStateException("Unexpected error building verification locator URL", mue);
    }

    try {
      HTTPRequest httpRequest = HTTPRequest.newGetRequest(verifierURL.toString());

      HTTPResponse httpResponse = httpRequest.invoke();

      if (!httpResponse.hasSuccessfulCode()) {
        throw new CommunicationException("Failed invoking URL: " + verifierURL.toString());
      }

      // The entire response body is used as the server address.
      urlStr = httpResponse.convertDataResponseToString();
    } catch (Exception e) {
      String errorMessage = "Error locating the verification server";
      if (e instanceof CommunicationException) {
        CommunicationException ce = (CommunicationException) e;

        if (ce.isResponseAvailable()) {
          errorMessage = errorMessage + ", details - " + ce.getResponse().toString();
        }

        // For a CommunicationException only the message is kept, without the exception as cause;
        // other failures keep the exception as the cause.
        throw new InitializationException(errorMessage);
      }

      throw new InitializationException(errorMessage, e);
    }

    // This is the verification server.
    try {
      // An empty or garbled body fails here rather than at the request.
      verifierURL = new URL(urlStr);
    } catch (MalformedURLException mue) {
      listener.updateMessage("Error.");
      Object parentComponent = listener;
      // The listener doubles as the dialog parent, as in requestTrialTicket.
      D20LF.Dlg.showError((JComponent) parentComponent, "Unable to locate the Trial Verification Server.\n\nThe location of the Verification Server is not valid. Please try again. If this problem continues, please contact support@vendor.example for help.");
      throw new D20.SilentInitException("Error with verification servlet URL: " + urlStr, mue);
    }
    return verifierURL;
  }

  /**
   * Builds the ticket and returns it with the properties it was made from, as elements 0 and 1 of
   * a two-element array, because verifyTrialResponse needs the random values to check the reply.
   */
  private static Object[] buildTrialTicket(ProgressListener listener) throws InitializationException {
    // Build request ticket.
    listener.updateMessage("Building verification request...");

    Object[] tuple = new Object[2];

    try {
      LicenseVerifier verifier = LicenseVerifier.getInstance();

      Properties trialItems = new Properties();
      Random r = new Random();
      // Includes the license data and the current time in milliseconds alongside four random
      // longs.
      trialItems.setProperty("LF", verifier.getLicenseData());
      trialItems.setProperty("CTS", String.valueOf(System.currentTimeMillis()));
      // Each random value is shifted by a different constant; the subtraction may wrap around, but
      // the stored string still parses back to the same long in verifyTrialResponse.
      trialItems.setProperty("R", String.valueOf(r.nextLong() - 1));
      trialItems.setProperty("T", String.valueOf(r.nextLong() - 2));
      trialItems.setProperty("TT", String.valueOf(r.nextLong() - 16));
      trialItems.setProperty("TTT", String.valueOf(r.nextLong() - 256));
      // Any failure from the verifier, including getLicenseData, becomes an
      // InitializationException.
      String ticket = verifier.generateTrialTicket(trialItems);

      tuple[0] = ticket;
      tuple[1] = trialItems;
    } catch (Exception e) {
      throw new InitializationException("Error building trial request ticket", e);
    }
    return tuple;
  }

  /**
   * Checks a license file and returns the application class to launch: DM.class, PC.class, the
   * JVM-property target or the caller's target, depending on the PRODUCT field. Throws
   * InitializationException when a check fails or PRODUCT is absent or unrecognized.
   */
  private static Class<?> verifyLicenseFile(File aFile, Class<?> targetApplication, ProgressListener listener) throws InitializationException {
    // First things first - set system prop for license file location.
    System.setProperty("com.calsatro.licensefile", aFile.getAbsolutePath());

    // Get application target from license file if possible.
    // If it is a 'trial' license file, do a little more work first to check validity.
    LicenseVerifier verifier = LicenseVerifier.getInstance();

    // First, ensure no one has tampered with license file.
    LicenseVerifier.KeyValueVerification kv = verifier.verify();
    // Each check passes when truth matches the parity of the key's length; for example, a key of
    // length 6 needs truth true and one of length 7 needs truth false.
    if (kv.truth != (0 == kv.key.length() % 2)) {
      throw new InitializationException("Invalid License File!");
    }

    // Second verify it is a valid version for this release.
    String version = null;
    String invalidVersion = null;
    boolean isCompatible = false;
    // The same two-stage pattern repeats for each field: verify the key by name, then verify the
    // pair to fill value, whose length modulo 3 must be nonzero exactly when truth is set.
    kv = verifier.verify("VERSION");
    boolean passed = (kv.truth == (0 == kv.key.length() % 2));
    if (passed) {
      verifier.verify(kv);
      if (kv.value != null) {
        passed = (kv.truth == (0 != (kv.value.length() % 3)));
        if (passed) {
          version = kv.value;

          // There are two instances where we allow access. Either the D20.VERSION and the Version
          // in the license file are equal, or the license file version is >= the LicenseVerifier.VERSION[0].
          if (version.equals(D20.VERSION)) {
            isCompatible = true;
          } else {
            // Only the first dot-separated number counts; for example, a license version of 3.1.4
            // is compatible when 3 is at least the first entry of LicenseVerifier.VERSION.
            StringTokenizer st = new StringTokenizer(version, ".");
            try {
              if (Integer.parseInt(st.nextToken()) >= LicenseVerifier.VERSION[0]) {
                isCompatible = true;
              }
            } catch (Exception ee) {
              // A non-numeric or missing first token leaves isCompatible false and adds this
              // prefix to the error.
              invalidVersion = "Unable to parse version information from the license file.  ";
            }
          }
        }
      }
    }

    // A failed key or value check also lands here with version still null, so the message then
    // omits the version.
    if (!isCompatible) {
      StringBuffer buff = new StringBuffer();
      if (invalidVersion != null) {
        buff.append(invalidVersion);
      }

      buff.append("Your license file ");

      if (version != null) {
        buff.append("(v").append(version).append(") ");
      }

      buff.append("is not valid for this version of d20Pro (v");
      buff.append(D20.VERSION).append(").");
      throw new InitializationException(new String(buff));
    }

    // Third retrieve the specified product.  Respect trial licenses.
    String product = null;
    kv = verifier.verify("PRODUCT");
    passed = (kv.truth == (0 == kv.key.length() % 2));
    if (passed) {
      verifier.verify(kv);
      if (kv.value != null) {
        passed = (kv.truth == (0 != (kv.value.length() % 3)));
        if (passed) {
          product = kv.value;

          // Ensure product indicated in file is a valid value as last paranoid check.
          if (product.equals("D20_DM")) {
            // Single-application products return their own class, ignoring the requested target.
            return DM.class;
          } else if (product.equals("d20Pro_Player") ||
              product.equals("D20_PC")) {
            return PC.class;
          } else if (product.equals("d20Pro_Full") ||
              product.equals("D20_DM_AND_PC")) {
            // Full products prefer the JVM property's target and fall back to the button that was
            // pressed.
            Class<?> target = deriveTargetApplicationKey();
            return target != null ? target : targetApplication;
          } else if (product.equals("d20Pro_Trial") ||
              product.equals("D20_DM_AND_PC_TRIAL")) {
            // Trial products must pass the remote trial check before the requested target is
            // returned; its failures propagate to the caller.
            verifyTrialLicense(listener);
            return targetApplication;
          }
        }
      }
    }

    // Reached for an unknown product or when any PRODUCT check fails.
    throw new InitializationException("Invalid PRODUCT specified in license file.");
  }

  /**
   * Will get application key from JVM Argument.
   * "-D" + {@link LivePanel_Welcome#AUTO_SELECT_APPLICATION_KEY} + "=" {@link LivePanel_Welcome#AUTO_SELECT_JUDGE} (Auto enters "DM").
   * "-D" + {@link LivePanel_Welcome#AUTO_SELECT_APPLICATION_KEY} + "=" {@link LivePanel_Welcome#AUTO_SELECT_PLAYER} (Auto enters "PC").
   */
  public static Class<?> deriveTargetApplicationKey() {
    String appKey = System.getProperty(AUTO_SELECT_APPLICATION_KEY);
    if (null != appKey) {
      if (appKey.equals(AUTO_SELECT_JUDGE))
        return DM.class;
      else if (appKey.equals(AUTO_SELECT_PLAYER))
        return PC.class;

      // An unrecognized value is logged and treated like an absent property.
      LoggingManager.info(D20.class, "The auto selected Application '" + appKey + "' is not a valid application. Must be either '" + AUTO_SELECT_JUDGE + "' or '" + AUTO_SELECT_PLAYER + "'.");
    }

    return null;
  }

  /**
   * One row of the license list for a single file: it reads the file's fields, shows product,
   * expiry and username, and offers Player, Judge and delete actions.
   */
  private class ExistingLicensePanel extends LivePanelOption {
    private final File licenseFile;

    /**
     * Read by notifyAutoSelect for auto-clicking; set only when buildChoiceRow runs.
     */
    private JButton playerButton;

    private JButton judgeButton;

    /**
     * Taken from the file name; guest is true only for the exact name Guest, and both are used
     * when launching and deleting.
     */
    private String username;

    private boolean guest;

    private ExistingLicensePanel(File file) {
      this.licenseFile = file;
    }

    /**
     * Reads PRODUCT, EXTRA_SLOTS and EXPIRES into an Info. Fields that fail their checks keep the
     * defaults of product level 0, no extra slots and expired; an unknown PRODUCT value throws
     * instead.
     */
    private Info readLicenseInfo() throws InvalidStateException {
      Info info = new Info();

      // Set system prop for license file location.
      System.setProperty("com.calsatro.licensefile", this.licenseFile.getAbsolutePath());

      // Get info from license file.
      LicenseVerifier verifier = LicenseVerifier.getInstance();
      String value = "";

      // Get the verified PRODUCT field.
      info.productLevel = 0;
      // legacy is set only for the older product names; those keep level 0 and skip the expiry
      // read.
      info.legacy = false;
      LicenseVerifier.KeyValueVerification kv = verifier.verify("PRODUCT");
      boolean passed = (kv.truth == (0 == kv.key.length() % 2));
      if (passed) {
        verifier.verify(kv);
        if (kv.value != null) {
          passed = (kv.truth == (0 != (kv.value.length() % 3)));
          if (passed) {
            value = kv.value;

            // Ensure PRODUCT field is a valid value.
            if (value.equals("d20Pro_Full")) {
              // Levels used by buildChoiceRow: 2 and 0 allow Judge, while 1 allows only Player.
              info.productLevel = 2;
            } else if (value.equals("d20Pro_Player")) {
              info.productLevel = 1;
            } else if (value.equals("d20Pro_Trial")) {
              info.productLevel = 0;
            } else if (value.equals("D20_DM_AND_PC")) {
              info.legacy = true;
            } else if (value.equals("D20_DM")) {
              info.legacy = true;
            } else if (value.equals("D20_PC")) {
              info.legacy = true;
            } else if (value.equals("D20_DM_AND_PC_TRIAL")) {
              info.legacy = true;
            } else {
              throw new InvalidStateException("Invalid license. Invalid product: " + value);
            }
          }
        }
      }

      // Get the verified EXTRA_SLOTS field.
      info.extraSlots = 0;
      kv = verifier.verify("EXTRA_SLOTS");
      passed = (kv.truth == (0 == kv.key.length() % 2));
      if (passed) {
        verifier.verify(kv);
        if (kv.value != null) {
          passed = (kv.truth == (0 != (kv.value.length() % 3)));
          if (passed) {
            value = kv.value;

            // A non-numeric value throws NumberFormatException, which initialize catches and logs
            // as an invalid license.
            info.extraSlots = Integer.parseInt(value);
          }
        }
      }

      // Get the verified EXPIRES field.
      String expires = null;
      // Starts as expired, so a legacy license or one whose EXPIRES check fails is shown as
      // unusable.
      info.expired = true;
      info.expiryText = null;

      if (!info.legacy) {
        kv = verifier.verify("EXPIRES");
        passed = (kv.truth == (0 == kv.key.length() % 2));
        if (passed) {
          verifier.verify(kv);
          if (kv.value != null) {
            passed = (kv.truth == (0 != (kv.value.length() % 3)));
            if (passed) {
              expires = kv.value;

              if (expires.equals("Never expires")) {
                info.expiryText = expires;
                info.expired = false;
              } else {
                // A dated value holds milliseconds followed by a comma; for example, 123456,x
                // parses to 123456, while a value without a comma is rejected.
                int pos = expires.indexOf(',');
                if (pos < 0) {
                  throw new InvalidStateException("Invalid license. Invalid Expire: " + expires);
                }
                long expiration = Long.parseLong(expires.substring(0, pos));
                info.expiryText = LicenseVerifier.formatSimpleDateExpiredTime(new Date(expiration));
                // expired is measured against the present time, so the same file can change state
                // between calls.
                info.expired = LicenseVerifier.isExpired(expiration);
              }
            }
          }
        }
      }
      return info;
    }

    @Override
    protected JComponent buildContent_Initial() {
      // Runs readLicenseInfo before anything else, so an invalid file throws out of here and
      // initialize drops its row.
      Info info = readLicenseInfo();

      // Element 1 of the parsed file name is the username and element 2 is the product name.
      String[] pieces = LicenseVerifier.extractDetailsFromFilename(this.licenseFile.getName());
      this.username = pieces[1];
      this.guest = "Guest".equals(this.username);

      String value;
      // Legacy licenses show an upgrade prompt; the others show expired or the expiry text.
      if (!info.legacy)
        value = info.expired ? "expired" : info.expiryText;
      else
        value = "log in to upgrade";

      JLabel expirationLabel = buildLabel(value, 4, 16);
      PanelFactory.fixWidth(expirationLabel, 10);

      // The product name from the file name is combined with the extra slot count by
      // formatProductName.
      String extraSlotAppendedProductName = LivePanel_Abstract.formatProductName(pieces[2], info.extraSlots);
      if (info.legacy)
        extraSlotAppendedProductName = extraSlotAppendedProductName + " (Legacy)";

      JComponent head = PanelFactory.newClearPanel();
      head.add(buildLabel(extraSlotAppendedProductName, 16), BorderLayout.WEST);
      head.add(expirationLabel, BorderLayout.CENTER);
      // The small X button on the right removes this file.
      head.add(LAF.Button.miniXInWrapper(new DeleteLicenseAction()), BorderLayout.EAST);

      JComponent panel = PanelFactory.newClearPanel();
      panel.add(head, BorderLayout.NORTH);
      panel.add(buildChoiceRow(info, this.username), BorderLayout.CENTER);
      return panel;
    }

    /**
     * Creates both buttons afresh, so notifyAutoSelect sees the buttons from the latest build.
     * Valid, unexpired non-legacy licenses enable Player, and enable Judge unless the level is 1;
     * legacy or expired ones disable both.
     */
    private JComponent buildChoiceRow(Info info, String username) {
      this.playerButton = LAF.Button.alternate(new ChosenLicenseAction("Player", PC.class));
      this.judgeButton = LAF.Button.alternate(new ChosenLicenseAction("Judge", DM.class));

      if (!info.legacy && !info.expired) {
        this.judgeButton.setEnabled(info.productLevel != 1);
      } else {
        this.playerButton.setEnabled(false);
        this.judgeButton.setEnabled(false);
      }

      JComponent anchor = PanelFactory.newClearPanel();
      anchor.add(this.playerButton, BorderLayout.WEST);
      anchor.add(this.judgeButton, BorderLayout.EAST);

      JLabel nameLabel = buildLabel(username, 24);
      nameLabel.setToolTipText(username);
      // The name is cut to a fixed width, with the full text in the tooltip.
      PanelFactory.fixWidth(nameLabel, 10);

      JComponent entireLine = PanelFactory.newClearPanel(new BorderLayout(2, 0));
      entireLine.add(anchor, BorderLayout.WEST);
      entireLine.add(nameLabel, BorderLayout.CENTER);
      return entireLine;
    }

    /**
     * Button action that hands the chosen target to a background ChosenLicenseTask.
     */
    private class ChosenLicenseAction extends AbstractAction {
      private final Class<?> target;

      private ChosenLicenseAction(String text, Class<?> target) {
        super(text);
        this.target = target;
      }

      @Override
      public void actionPerformed(ActionEvent ae) {
        // Constructing the task starts its thread, so the instance need not be kept.
        new LivePanel_Welcome.ExistingLicensePanel.ChosenLicenseTask(this.target);
      }
    }

    /**
     * Verifies the row's file off the Swing thread, then replaces the panel with the launcher for
     * the chosen target.
     */
    private class ChosenLicenseTask extends LivePanel_Abstract.AbstractPanelTask {
      private final Class<?> target;

      private ChosenLicenseTask(Class<?> target) {
        super(LivePanel_Welcome.ExistingLicensePanel.ChosenLicenseTask.class);
        this.target = target;
        startThread();
      }

      @Override
      protected void logic() {
        LiveFrameWRP wrp = LivePanel_Welcome.this.accessWRP();
        try {
          // The returned class is ignored; the launcher is chosen from this button's target, and a
          // verification failure skips the panel change.
          LivePanel_Welcome.verifyLicenseFile(LivePanel_Welcome.ExistingLicensePanel.this.licenseFile, this.target, wrp.accessBlockable());
          if (DM.class.equals(this.target)) {
            wrp.assignPanel(new LivePanel_LaunchJudge(LivePanel_Welcome.ExistingLicensePanel.this.guest));
          } else if (PC.class.equals(this.target)) {
            wrp.assignPanel(new LivePanel_LaunchPlayer());
          } else {
            throw new RuntimeException("Invalid target: " + this.target.getName());
          }
        } catch (Exception e) {
          // Failures from verification or panel assignment are shown in one dialog together with
          // the exception.
          D20LF.Dlg.showError(wrp, "License not recognized", e);
        }
      }
    }

    /**
     * Deletes the license file and the matching key file after confirmation, then rebuilds the
     * list.
     */
    private class DeleteLicenseAction extends AbstractAction {
      private DeleteLicenseAction() {
        putValue("ShortDescription", "Deletes the local copy of this license");
      }

      @Override
      public void actionPerformed(ActionEvent ae) {
        if (!D20LF.Dlg.showConfirmation(LivePanel_Welcome.this.accessWRP(), "Delete the local copy of this license?")) {
          return;
        }

        try {
          // A failed delete is reported, but the key file removal and the refresh still run.
          FileLibrary.deleteOrThrow(LivePanel_Welcome.ExistingLicensePanel.this.licenseFile);
        } catch (Exception e) {
          D20LF.Dlg.showError(LivePanel_Welcome.this.accessWRP(), "Unable to delete license file.", e);
        }

        deleteKeyFile();
        // Rebuilding through initialize drops the deleted row; the once-only slideshow and hint
        // are not repeated.
        LivePanel_Welcome.this.initialize();
      }

      private void deleteKeyFile() {
        // The key file is located by this row's username.
        File keyFile = D20.getDLCKeyFile(LivePanel_Welcome.ExistingLicensePanel.this.username);
        try {
          if (keyFile.exists())
            FileLibrary.deleteOrThrow(keyFile);
        } catch (Exception e) {
          D20LF.Dlg.showError(LivePanel_Welcome.this.accessWRP(), "Unable to delete key file.", e);
        }
      }
    }

    /**
     * Values read from one license file by readLicenseInfo and used only to build its row.
     */
    private class Info {
      private boolean legacy;

      private int productLevel;

      private boolean expired;

      private int extraSlots;

      private String expiryText;

      private Info() {
      }
    }
  }

  /**
   * Validates the form and hands the credentials to a LiveTask_Login transition; on each error,
   * focus returns to the failing field.
   */
  private class LoginAction
      extends AbstractAction {
    @Override
    public void actionPerformed(ActionEvent ae) {
      String username = LivePanel_Welcome.this.usernameField.getText();
      if (username.length() == 0) {
        D20LF.Dlg.showError(LivePanel_Welcome.this.accessWRP(), "Please enter your user name");
        LivePanel_Welcome.this.usernameField.requestFocus();
        return;
      }

      // Copies the password out of the field as a String for the login task.
      String password = new String(LivePanel_Welcome.this.passwordField.getPassword());
      int pwLength = password.length();
      if (pwLength == 0) {
        D20LF.Dlg.showError(LivePanel_Welcome.this.accessWRP(), "Please enter your password");
        LivePanel_Welcome.this.passwordField.requestFocus();
        return;
      }
      // For example, a two-character password is refused here before any request is made.
      if (pwLength < 3) {
        D20LF.Dlg.showError(LivePanel_Welcome.this.accessWRP(), "Your password must be at least 3 characters.");
        LivePanel_Welcome.this.passwordField.requestFocus();
        return;
      }

      LivePanel_Welcome.this.accessWRP().transition(new LiveTask_Login(username, password));
    }

    private LoginAction() {
    }
  }

  /**
   * Opens a password reset page in the browser, asking the locator for the address first.
   */
  private class ForgotPWAction
      extends AbstractAction {
    private ForgotPWAction() {
      super("Reset Password");
      putValue("ShortDescription", "Launches the password reset page in your default web browser");
    }

    /**
     * Returns the locator's address only when it is an http or https URL on the locator's own
     * host; any failure, including a bad URL, logs a warning and returns the fallback.
     */
    private String resolvePasswordResetUrl() {
      String currentURLHost;
      try {
        HTTPRequest request = HTTPRequest.newGetRequest(LivePanel_Welcome.PASSWORD_RESET_URL);
        HTTPResponse httpResponse = request.invoke();

        if (!httpResponse.hasSuccessfulCode()) {
          throw new CommunicationException("Failed invoking URL: " + LivePanel_Welcome.PASSWORD_RESET_URL);
        }

        currentURLHost = httpResponse.convertDataResponseToString();

        // verify it's a valid URL on the same host as the locator...
        URL resolved = new URL(currentURLHost);
        String expectedHost = new URL(LivePanel_Welcome.PASSWORD_RESET_URL).getHost();
        String protocol = resolved.getProtocol();
        // The host comparison ignores case; for example, a body pointing to another host, or an
        // ftp URL on the same host, is rejected.
        if (!resolved.getHost().equalsIgnoreCase(expectedHost) || !("http".equals(protocol) || "https".equals(protocol))) {
          throw new MalformedURLException("Unexpected password reset URL: " + currentURLHost);
        }
      } catch (Exception e) {
        String errorMessage = "Error locating the password reset URL. Defaulting to " + LivePanel_Welcome.PASSWORD_RESET_FALLBACK_URL;
        if (e instanceof CommunicationException) {
          CommunicationException ce = (CommunicationException) e;

          if (ce.isResponseAvailable()) {
            errorMessage = errorMessage + ", details - " + ce.getResponse().toString();
          }
        }

        LoggingManager.warn(ForgotPWAction.class, errorMessage, e);
        currentURLHost = LivePanel_Welcome.PASSWORD_RESET_FALLBACK_URL;
      }

      return currentURLHost;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
      try {
        // Only a UserVisibleException from the launcher is reported to the user, with the clicked
        // component as the dialog parent.
        BrowserLauncher.openURL(resolvePasswordResetUrl());
      } catch (UserVisibleException uve) {
        D20LF.Dlg.showError((Component) ae.getSource(), uve);
      }
    }
  }

  /**
   * Switches to the registration panel without any network call.
   */
  private class RegisterAction
      extends AbstractAction {
    private RegisterAction() {
      super("Create Account");
      putValue("ShortDescription", "Gamers new to d20Pro should create an account to start a trial, redeem a coupon, or purchase a license");
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
      LivePanel_Welcome.this.accessWRP().assignPanel(new LivePanel_Register());
    }
  }
}
