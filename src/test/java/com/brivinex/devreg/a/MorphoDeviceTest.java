/*
 * Tests MorphoDevice through a recorder that appends make/serial on success, or the error text, to
 * reports. Keys are OperatorServer keys written in upper-case hex. The connect helper asserts that
 * Connect returns true, then runs the main looper until a report arrives, because the report may
 * come only after Connect returns. It then checks and removes that first report. Tests cover
 * unlocked and locked readers, wrong unlock and register keys, the register cycle, the permission
 * answer, no reader, and reconnecting after CloseDevice.
 */
package com.brivinex.devreg.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.brivinex.TestSupport;
import com.brivinex.stubs.MorphoMso;
import com.brivinex.stubs.OperatorServer;
import com.brivinex.stubs.UsbHost;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MorphoDeviceTest {
  private final List<String> reports = new ArrayList<>();

  /**
   * A new MorphoDevice per call, all sharing the one reports list.
   */
  private MorphoDevice device() {
    return new MorphoDevice(RuntimeEnvironment.getApplication(), new IDetectDevice() {
      @Override
      public void onDeviceInfo(String make, String serial) {
        reports.add(make + "/" + serial);
      }

      @Override
      public void DeviceError(String errorMessage) {
        reports.add(errorMessage);
      }
    });
  }

  private static String key(String name) throws Exception {
    // Upper-case hex of the named OperatorServer key.
    return HexFormat.of().withUpperCase().formatHex(OperatorServer.key(name));
  }

  private void connect(MorphoDevice device, String unlockKey, String report) {
    assertTrue(device.Connect(unlockKey));
    TestSupport.waitFor(() -> !reports.isEmpty());
    // remove(0) leaves the list empty, so the next connect's wait needs a new report.
    assertEquals(report, reports.remove(0));
  }

  @Test
  public void connectReportsModelAndSerial() throws Exception {
    MorphoMso open = MorphoMso.plug("U100", false, true);
    connect(device(), key("morpho_unlock"), MorphoMso.MODEL + "/U100");
    // Unplugged first so only the locked L200 is attached for the next Connect.
    UsbHost.unplug(open.device);
    MorphoMso.plug("L200", true, true);
    connect(device(), key("morpho_unlock"), MorphoMso.MODEL + "/L200");
  }

  @Test
  public void lockAndRegistrationFollowTheDeviceAndWrongKeysAreRefused() throws Exception {
    MorphoMso wrong = MorphoMso.plug("L300", true, true);
    // One digit of the unlock key changed, so the locked reader refuses it.
    connect(device(), key("morpho_unlock").replace("822893", "822894"), "Invalid license key!");
    UsbHost.unplug(wrong.device);

    MorphoMso.plug("L301", true, true);
    MorphoDevice device = device();
    connect(device, key("morpho_unlock"), MorphoMso.MODEL + "/L301");
    String register = key("morpho_register");
    assertTrue(device.isLockedDevice());
    assertFalse(device.isRegistered());
    // Unregister on a reader that is not registered returns false.
    assertFalse(device.Unregister(register));
    // A register key with one digit changed is refused and the state stays unregistered.
    assertFalse(device.Register(register.replace("6D121E", "6D121F")));
    assertFalse(device.isRegistered());
    // Lower-case hex of the right key is accepted, so hex case does not matter.
    assertTrue(device.Register(register.toLowerCase()));
    assertTrue(device.isRegistered());
    // Register on an already registered reader returns false.
    assertFalse(device.Register(register));
    assertTrue(device.Unregister(register));
    assertFalse(device.isRegistered());
    // Registering and unregistering leave the reader locked.
    assertTrue(device.isLockedDevice());
  }

  @Test
  public void permissionIsAskedAndRefusalOrGrantReported() throws Exception {
    // Unlocked reader without USB permission.
    MorphoMso.plug("U400", false, false);
    MorphoDevice refused = device();
    assertTrue(refused.Connect(key("morpho_unlock")));
    // Nothing is reported while the permission request is unanswered.
    assertTrue(reports.isEmpty());
    UsbHost.answerPermission(false);
    // Exactly one report, the refusal.
    assertEquals(List.of("Permission denied!"), reports);
    // Closed before a second MorphoDevice is made for the same reader.
    refused.CloseDevice();
    reports.clear();

    MorphoDevice granted = device();
    assertTrue(granted.Connect(key("morpho_unlock")));
    UsbHost.answerPermission(true);
    assertEquals(List.of(MorphoMso.MODEL + "/U400"), reports);
    // The plug's false lock flag shows up as an unlocked device.
    assertFalse(granted.isLockedDevice());
  }

  @Test
  public void withoutDeviceConnectFails() {
    // With no reader Connect returns false and reports nothing.
    assertFalse(device().Connect("00"));
    assertTrue(reports.isEmpty());
  }

  @Test
  public void closeDeviceReleasesIt() throws Exception {
    MorphoMso.plug("U500", false, true);
    MorphoDevice device = device();
    connect(device, key("morpho_unlock"), MorphoMso.MODEL + "/U500");
    assertFalse(device.isLockedDevice());
    device.CloseDevice();
    // After CloseDevice isLockedDevice throws rather than answering.
    assertThrows(Exception.class, device::isLockedDevice);
    // Register returns false on a closed reader instead of throwing.
    assertFalse(device.Register(key("morpho_register")));
    // The same instance connects again after CloseDevice.
    connect(device, key("morpho_unlock"), MorphoMso.MODEL + "/U500");
  }
}
