/*
 * Drives the OTP rollout screens against an OperatorServer started before and stopped after each
 * test. A rollout button on MainActivity opens GenerateOtpActivity, which handles one operator at
 * a time. For each, a demo number is typed and an OTP generated, then the code the server sent to
 * that number is read back and validated. After the fourth operator, OtpSuccessActivity lists each
 * operator with its number or Skipped. Leadership rollout never offers skipping; exceptional
 * rollout offers it after the first operator. Other tests cover the input checks, a wrong OTP, a
 * stopped server, and unknown operators or sessions.
 */
package com.brivinex.devreg.a;

import static com.brivinex.TestSupport.click;
import static com.brivinex.TestSupport.dialogMessage;
import static com.brivinex.TestSupport.next;
import static com.brivinex.TestSupport.text;
import static com.brivinex.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import com.brivinex.TestSupport;
import com.brivinex.stubs.OperatorServer;
import com.brivinex.utils.Global;
import com.brivinex.utils.RolloutType;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RolloutTest {
  private OperatorServer server;

  @Before
  public void startServer() throws Exception {
    server = TestSupport.startServer();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /**
   * click waits for the progress dialog, so by the time next runs the server's answer has started
   * GenerateOtpActivity.
   */
  private GenerateOtpActivity startRollout(int button) {
    MainActivity main = Robolectric.setupActivity(MainActivity.class);
    click(main, button);
    return next(main, GenerateOtpActivity.class);
  }

  /**
   * One operator's step: the OTP layout must appear after generating before the OTP is typed.
   */
  private void validate(GenerateOtpActivity screen, String demoNumber) {
    type(screen, R.id.etDemoNumber, demoNumber);
    click(screen, R.id.btnGenerateOtp);
    assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutValidateOtp).getVisibility());
    // Reads the code the server issued to this number.
    type(screen, R.id.etOtp, server.otpSentTo(demoNumber));
    click(screen, R.id.btnValidateOtp);
  }

  @Test
  public void leadershipRolloutListsEveryOperatorsNumber() {
    GenerateOtpActivity screen = startRollout(R.id.btnLeadershipRollout);
    // Four operators; the skip button stays hidden at every step.
    for (int i = 1; i <= 4; i++) {
      assertEquals(View.GONE, screen.findViewById(R.id.btnSkipOtp).getVisibility());
      // Builds the ten-digit numbers 9000000001 to 9000000004.
      validate(screen, "900000000" + i);
    }
    OtpSuccessActivity done = next(screen, OtpSuccessActivity.class);
    // One line per operator, in order, as name: number.
    assertEquals("Telnova: 9000000001\nSkyline: 9000000002\nOrbitel: 9000000003\nMetrocom: 9000000004",
        text(done, R.id.textViewOperators));
  }

  @Test
  public void exceptionalRolloutSkipsAnOperatorAfterTheFirst() {
    GenerateOtpActivity screen = startRollout(R.id.btnExceptionalRollout);
    assertEquals(View.GONE, screen.findViewById(R.id.btnSkipOtp).getVisibility());
    validate(screen, "9000000001");
    // Visible once the first operator is validated.
    assertEquals(View.VISIBLE, screen.findViewById(R.id.btnSkipOtp).getVisibility());
    // Skips the second operator, so the next two numbers go to the third and fourth.
    click(screen, R.id.btnSkipOtp);
    validate(screen, "9000000003");
    validate(screen, "9000000004");
    OtpSuccessActivity done = next(screen, OtpSuccessActivity.class);
    // The skipped operator is listed as Skipped.
    assertEquals("Telnova: 9000000001\nSkyline: Skipped\nOrbitel: 9000000003\nMetrocom: 9000000004",
        text(done, R.id.textViewOperators));
  }

  @Test
  public void badDemoNumberOtpAndWrongOtpAreRefused() {
    GenerateOtpActivity screen = startRollout(R.id.btnLeadershipRollout);
    // Nine digits, one short of the numbers accepted elsewhere, is refused before the OTP layout
    // appears.
    type(screen, R.id.etDemoNumber, "900000000");
    click(screen, R.id.btnGenerateOtp);
    assertEquals("Please enter a valid demo number!", dialogMessage());
    assertEquals(View.GONE, screen.findViewById(R.id.layoutValidateOtp).getVisibility());

    type(screen, R.id.etDemoNumber, "9000000001");
    click(screen, R.id.btnGenerateOtp);
    // Five digits fails the OTP format check.
    type(screen, R.id.etOtp, "12345");
    click(screen, R.id.btnValidateOtp);
    assertEquals("Please enter a valid OTP!", dialogMessage());

    // Picks whichever of two six-digit codes differs from the real one, so the wrong code cannot
    // match by chance; six digits also passes the check that 12345 failed.
    String wrong = server.otpSentTo("9000000001").equals("000000") ? "000001" : "000000";
    type(screen, R.id.etOtp, wrong);
    click(screen, R.id.btnValidateOtp);
    // A well-formed wrong code gets a failure message; only its prefix is checked.
    assertTrue(dialogMessage().startsWith("OTP Validation failed"));
    // The screen is still on the first operator.
    assertEquals("Telnova Demo Number:", text(screen, R.id.textViewDemoNumber));
  }

  @Test
  public void stoppedServerShowsTheDataError() {
    // Stopped before MainActivity is set up, so the rollout request finds no server.
    server.stop();
    MainActivity main = Robolectric.setupActivity(MainActivity.class);
    click(main, R.id.btnLeadershipRollout);
    assertEquals("Error in sending/receiving data!", dialogMessage());
  }

  private static GenerateOtpActivity otpScreen(String session, int leadershipOperatorId) {
    // Opens GenerateOtpActivity directly with a chosen session and operator id, without going
    // through MainActivity.
    Intent intent = new Intent().putExtra("SESSION_KEY", session)
        .putExtra("OPERATOR_ID", leadershipOperatorId).putExtra("ROLLOUT_TYPE", RolloutType.Normal);
    return Robolectric.buildActivity(GenerateOtpActivity.class, intent).setup().get();
  }

  @Test
  public void unknownOperatorsAndSessionsAreRefused() {
    // An operator id the app does not know. The finally puts back 1 because Global is static and
    // shared with later tests.
    Global.leadershipOperatorId = 9;
    try {
      click(Robolectric.setupActivity(MainActivity.class), R.id.btnExceptionalRollout);
      assertEquals("Unknown operator!", dialogMessage());
    } finally {
      Global.leadershipOperatorId = 1;
    }
    // With operator id 9 the activity finishes at once and shows an alert.
    assertTrue(otpScreen("s1", 9).isFinishing());
    assertEquals("Unknown Leadership Operator!", dialogMessage());

    // Known operator with an unknown session key, refused only when an OTP is requested.
    GenerateOtpActivity screen = otpScreen("not-a-session", 1);
    type(screen, R.id.etDemoNumber, "9000000001");
    click(screen, R.id.btnGenerateOtp);
    assertEquals("Unknown session!", dialogMessage());
  }
}
