/*
 * Drives a USB fingerprint image sensor: sensor registers are written one byte at a time through
 * vendor control requests, raw frames arrive through bulk reads, and a native library does device
 * setup, brightness-table lookup, image correction and quality scoring. The constructor creates
 * the native state and default geometry, and openDevice then runs the init chain: register table,
 * device info, firmware data, native init, firmware frame window, measured brightness table, fake
 * detector, SmartCapture object and initial brightness. getImage and getImageEx capture through
 * the SmartCapture object, so they need a successful openDevice first; captureImage reads a frame
 * directly. m_imageInfo (geometry, buffers, brightness, exposure) and m_dwBrightnesses are shared
 * by all these paths, and most USB helpers overwrite m_ErrorCode as they go.
 */
package ValdaTor.Driver;

import java.io.File;
import java.io.FileOutputStream;

public class Fdu06ISensor extends ISensor {
    static {
        // Runs once when the class is initialized, so every native method below binds to this
        // library; if loading fails, class initialization fails instead of a later call.
        System.loadLibrary("jnisgfdu06");
    }

    private static final String TAG = "ValdaTor.Driver.Fdu06ISensor";

    /**
     * Brightness is an index 0..MAX_BRIGHTNESS into m_dwBrightnesses; initBrightness also uses
     * DEFAULT_BRIGHTNESS as the floor when it picks the first exposure to write.
     */
    private static final int DEFAULT_BRIGHTNESS = 50;
    private static final int DEFAULT_CONTRAST = 0;
    private static final int DEFAULT_EXP_TIME = 600;
    private static final int MAX_BRIGHTNESS = 100;
    private static final int MIN_EXP_TIME = 100;
    private static final int MAX_EXP_TIME = 1300;
    /**
     * The raw sensor frame is 640x480 (307,200 bytes at one byte per pixel), while the corrected
     * image is 260x300 (78,000 bytes).
     */
    private static final int ST77A_FRAME_WIDTH = 640;
    private static final int ST77A_FRAME_HEIGHT = 480;
    private static final int UPX_IMAGE_WIDTH = 260;
    private static final int UPX_IMAGE_HEIGHT = 300;
    /**
     * Largest amount moved by one control transfer: vxdWriteFWData splits firmware-data transfers
     * into chunks of this size, and Fdu06FwData receives the same limit.
     */
    private static final int MAX_ONETIME_CONTROL_DATA_LENGTH = 4096;
    /**
     * Base address added to the index of every firmware-data transfer in vxdWriteFWData.
     */
    private static final int SEEPROM_ADDR_FIRMWARE_DATA = 0x2000;
    private static final int SN_LEN = 15;
    private static final int MAX_DEVS = 10;
    private static final int I2C_DEVID_SENSOR = 0x33;
    private static final int ST77A_I2C_DEVID_SENSOR = 0x33;
    private static final int I2C_DEVID_SEEPROM = 0x51;
    private static final int I2C_ADDRMODE_BYTE = 0;
    private static final int I2C_ADDRMODE_WORD = 1;
    private static final int ST77A_START_X = 0;
    private static final int ST77A_START_Y = 0;

    /**
     * Chunk size for each bulk read in vxdReadStream, stored in m_transferParams by the
     * constructor.
     */
    private static final int ST77A_ARRAY_SIZE = 76800;
    private static final int ST77A_MAX_IMAGE_WIDTH = ST77A_FRAME_WIDTH;
    private static final int ST77A_MAX_IMAGE_HEIGHT = ST77A_FRAME_HEIGHT;
    private static final int ST77A_IMAGE_WIDTH = UPX_IMAGE_WIDTH;
    private static final int ST77A_IMAGE_HEIGHT = UPX_IMAGE_HEIGHT;
    /**
     * Exposure register pair: the high byte goes to 0x30 and the low byte to 0x31.
     * vxdInitSensorReg seeds both, and vxdSetExposure and vxdSetExposureByCommand rewrite them.
     */
    private static final int I2C_EXPO_H = 0x30;
    private static final int I2C_EXPO_L = 0x31;

    /**
     * Holds the value jniIsensor_Create returned in the constructor; close does not reset it.
     */
    public long jniLoadStatus;
    private native long jniIsensor_Create();
    private native long jniIsensor_Terminate();
    /**
     * Fills pTable with MAX_BRIGHTNESS+1 exposure values computed from the measured capture speed
     * and the firmware exposure; SetBrightnessTable turns a false return into error 3.
     */
    private native boolean jniBrightnessUtilGetBrightnessRange(int nDeviceModel, int nCmosType, int nSpeedOfCapture, int nDefaultExposure, int[] pTable );
    private native long jniBrightnessUtilGetDefaultExposure(int nDeviceModel, int nCmosType);
    /**
     * Receives the firmware blob and every scalar field of m_imageInfo; a non-zero return stops
     * initDevice before the frame window and SmartCapture are set up.
     */
    private native long jniInitDevice(byte[] pFwData, int nYFix, long dwDPI, int dwContrast, int dwBright,
                                      long nExposure, int dwGain, long dwFrameX, long dwFrameY, int dwFrameSize,
                                      int dwFrameWidth, int dwFrameHeight, int dwImageSize, int dwImageWidth, int dwImageHeight,
                                      int nBackgroundImageMean, int nExposureSaturated);
    /**
     * Returns a score that getImageEx compares with its quality threshold, which is clamped to
     * 0..100.
     */
    private native int IprocUtilCheckImageQuality2(int width, int height, byte[] img);
    /**
     * Writes the corrected image from the raw frame in pRawImg into pImg.
     */
    private native long jniDoModify(byte[] pRawImg, byte[] pImg);

    private boolean m_bIsFinger;
    /**
     * Selects SmartCapture's smart mode for getImage and getImageEx; writeData address 5 sets it
     * and readData index 5 reports it.
     */
    private boolean m_bUseSmartCapture;
    private int m_nDeviceModel;
    private int m_nCmosType;
    /**
     * Milliseconds taken by one full-frame read, measured in SetBrightnessTable and passed to
     * SmartCapture as capture_speed.
     */
    private long m_dwSpeedOfCapture;
    /**
     * Level passed to the fake detector and to SmartCapture on every capture;
     * SetFakeDetectionLevel caps it at 9.
     */
    private int m_nFakeDetectionLevel;
    /**
     * true makes captures return the corrected 260x300 image and false the raw frame; getImageEx
     * sizes its quality check to match.
     */
    private boolean m_bModifyImage;

    /**
     * Built lazily in CreateSmartCaptureObj and dereferenced without a null check by getImage and
     * getImageEx.
     */
    private SmartCapture3Fdu06 m_pSmartCapture3;
    private FakeDetectFdu06 m_pFakeDetector;

    /**
     * Identity of the opened device; nInstance -1 means no instance yet, and vxdSetExposure checks
     * dwFwVersion to choose how it writes exposure.
     */
    private class DEVICE_ID_INFO {
        int nInstance;
        byte[] szSerialNum = new byte[16];
        long dwVid;
        long dwPid;
        long dwFwVersion;
    }
    private DEVICE_ID_INFO m_deviceIdInfo;

    /**
     * Its nDeviceId travels as the value field of every register write in vxdSetSensorRegister.
     */
    private class I2C_PARAMS {
        int nDeviceId;
    }
    I2C_PARAMS m_i2cParams;


    /**
     * Capture state shared by all paths: "frame" is the raw sensor window and "image" the
     * corrected output, and each size field equals width*height bytes.
     */
    private class FP_IMAGE_INFO {
        int nYFix;
        long dwDPI;
        int dwContrast;
        int dwBrightness;
        long dwExposure;
        int dwGain;
        long dwFrameX;
        long dwFrameY;
        int dwFrameSize;
        int dwFrameWidth;
        int dwFrameHeight;
        int dwImageSize;
        int dwImageWidth;
        int dwImageHeight;
        int nBackgroundImageMean;
        int nExposureSaturated;
        byte[] backgroundImage;
        byte[] imageBuffer;
        byte[] frameBuffer;
    }
    /**
     * There is only one instance: setImageInfo copies values into it instead of replacing it.
     */
    private FP_IMAGE_INFO m_imageInfo;

    private class TRANSFER_PARAMS {
        int dwTransferSize;
    }
    TRANSFER_PARAMS m_transferParams;

    DeviceInfoParam m_deviceInfo;

    byte[] m_byGains;
    private byte m_nMinGain;
    private byte m_nMaxGain;

    /**
     * Filled by SetSmartCaptureDetails and handed to SmartCapture3Fdu06 when that object is
     * created.
     */
    SmartCapture3Fdu06.SMART_CAPTURE3_DETAIL m_pSc3Details;

    /**
     * Firmware data read during initDevice; it supplies the frame window and the exposure_time
     * used to build the brightness table.
     */
    Fdu06FwData m_pFwData;

    /**
     * Exposure for each brightness 0..MAX_BRIGHTNESS. It holds zeros until SetBrightnessTable
     * succeeds, and any brightness outside that range indexes past its end.
     */
    private int m_dwBrightnesses[];

    /**
     * Creates the native state, resets members, then installs the default geometry. setImageInfo
     * allocates a 78,000-byte image buffer and a 307,200-byte frame buffer.
     */
    public Fdu06ISensor() {
        jniLoadStatus = Open();
        initMembers();

        // Set after initMembers, so these values override the ones initMembers writes; CMOS type
        // becomes 6 rather than 0.
        m_nDeviceModel           = 0x07;
        m_nCmosType              = 0x06;

        m_i2cParams = new I2C_PARAMS();
        m_i2cParams.nDeviceId    = ST77A_I2C_DEVID_SENSOR;

        m_transferParams = new TRANSFER_PARAMS();
        m_transferParams.dwTransferSize = ST77A_ARRAY_SIZE;

        {
            // Only the listed fields are set. The rest, such as exposure and frame origin, are
            // copied as zero until initDevice fills them.
            FP_IMAGE_INFO info = new FP_IMAGE_INFO();
            info.dwBrightness = DEFAULT_BRIGHTNESS;
            info.dwContrast = DEFAULT_CONTRAST;
            info.dwDPI = 500;

            info.frameBuffer = null;
            info.imageBuffer = null;

            info.dwFrameWidth = ST77A_FRAME_WIDTH;
            info.dwFrameHeight = ST77A_FRAME_HEIGHT;
            info.dwImageWidth = ST77A_IMAGE_WIDTH;
            info.dwImageHeight = ST77A_IMAGE_HEIGHT;

            setImageInfo(info);
        }

        // Inherited flag set for this sensor type.
        m_UseSensor_LED = true;

    }

    public long Open() {
        return jniIsensor_Create();
    }

    /**
     * Teardown order: close USB (LED off), drop buffers, close SmartCapture and the fake detector,
     * then end the native state. It returns only the native terminate result. Afterwards
     * m_imageInfo and m_i2cParams are null, so the object cannot be reopened.
     */
    @Override
    public long close() {
        closeDevice();
        clearImageInfo();
        releaseMembers();

        m_i2cParams     = null;
        m_transferParams = null;

        return jniIsensor_Terminate();
    }

    @Override
    protected void finalize() throws Throwable {
        // Only delegates; the device and native state are released only by an explicit close.
        super.finalize();
    }

    /**
     * Resets per-instance state: no device instance, zeroed brightness table, image correction and
     * smart capture on, fake level 1 and a new fake detector. SmartCapture stays null until
     * CreateSmartCaptureObj.
     */
    private void initMembers() {
        m_deviceIdInfo = new DEVICE_ID_INFO();
        m_deviceIdInfo.nInstance = -1;
        m_imageInfo = new FP_IMAGE_INFO();
        m_deviceInfo = new DeviceInfoParam();
        m_dwBrightnesses = new int[MAX_BRIGHTNESS + 1];
        for(int i = 0; i < MAX_BRIGHTNESS + 1; i++)
            m_dwBrightnesses[i] = 0;


        m_bModifyImage = true;
        m_bIsFinger = false;
        m_nDeviceModel = 7;
        m_nCmosType = 0;
        m_dwSpeedOfCapture = 0;
        m_pFakeDetector = new FakeDetectFdu06();
        m_pSmartCapture3 = null;
        m_nFakeDetectionLevel = 1;
        m_bUseSmartCapture = true;


        m_ErrorCode = 0;

        m_pFwData = null;
        m_pSc3Details = null;
    }

    /**
     * The null checks let this run even when openDevice never created SmartCapture.
     */
    private void releaseMembers() {
        m_deviceIdInfo = null;
        m_imageInfo = null;

        m_deviceInfo = null;
        m_dwBrightnesses = null;

        m_byGains = null;

        if (m_pSmartCapture3 != null)
            m_pSmartCapture3.close();
        m_pSmartCapture3 = null;
        if (m_pFakeDetector != null)
            m_pFakeDetector.close();
        m_pFakeDetector = null;


        m_transferParams = null;

        System.gc();
    }

    /**
     * Copies every scalar field, then recomputes both sizes from width*height and allocates new
     * buffers, so the caller's size and buffer fields are ignored. Example: 260x300 gives
     * dwImageSize 78,000 and 640x480 gives dwFrameSize 307,200. Null input returns 3 and changes
     * nothing.
     */
    private long setImageInfo(FP_IMAGE_INFO pFpImageInfo) {
        long dwErr = 0;
        if (pFpImageInfo == null) dwErr = 3;
        else {
            m_imageInfo.nYFix = pFpImageInfo.nYFix;
            m_imageInfo.dwDPI = pFpImageInfo.dwDPI;
            m_imageInfo.dwContrast = pFpImageInfo.dwContrast;
            m_imageInfo.dwBrightness = pFpImageInfo.dwBrightness;
            m_imageInfo.dwExposure = pFpImageInfo.dwExposure;
            m_imageInfo.dwGain = pFpImageInfo.dwGain;
            m_imageInfo.dwFrameX = pFpImageInfo.dwFrameX;
            m_imageInfo.dwFrameY = pFpImageInfo.dwFrameY;
            m_imageInfo.dwFrameSize = pFpImageInfo.dwFrameSize;
            m_imageInfo.dwFrameWidth = pFpImageInfo.dwFrameWidth;
            m_imageInfo.dwFrameHeight = pFpImageInfo.dwFrameHeight;
            m_imageInfo.dwImageSize = pFpImageInfo.dwImageSize;
            m_imageInfo.dwImageWidth = pFpImageInfo.dwImageWidth;
            m_imageInfo.dwImageHeight = pFpImageInfo.dwImageHeight;
            m_imageInfo.nBackgroundImageMean = pFpImageInfo.nBackgroundImageMean;
            m_imageInfo.nExposureSaturated = pFpImageInfo.nExposureSaturated;

            int dwWidth = m_imageInfo.dwImageWidth;
            int dwHeight = m_imageInfo.dwImageHeight;
            int dwSize = dwWidth * dwHeight;
            m_imageInfo.dwImageSize = dwSize;
            m_imageInfo.imageBuffer = new byte[dwSize];

            dwWidth = m_imageInfo.dwFrameWidth;
            dwHeight = m_imageInfo.dwFrameHeight;
            dwSize = dwWidth * dwHeight;
            m_imageInfo.dwFrameSize = dwSize;
            m_imageInfo.frameBuffer = new byte[dwSize];
        }

        return dwErr;
    }

    /**
     * Drops only the buffers; the geometry fields keep their values.
     */
    private void clearImageInfo() {
        if (m_imageInfo != null) {
            m_imageInfo.backgroundImage = null;
            m_imageInfo.imageBuffer = null;
            m_imageInfo.frameBuffer = null;
        }
        System.gc();
    }

    /**
     * Records 0x3D as the current error and returns it.
     */
    private long notSupported() {
        m_ErrorCode = 0x3D;
        return m_ErrorCode;
    }

    /**
     * Each step runs only while all earlier ones returned 0. Firmware data must be read before
     * jniInitDevice, SetFrameWindow and SetBrightnessTable, which reads its exposure_time. The
     * brightness table must be filled before initBrightness indexes it.
     */
    private long initDevice() {
        long dwErr = InitSensorReg();
        // Fills m_deviceInfo.deviceSN, which ReadFirmwareData and the fake detector need; its
        // error code is not checked.
        if (dwErr == 0) getDeviceInfo(m_deviceInfo);

        if (dwErr == 0) {
            dwErr = ReadFirmwareData();

            if (dwErr == 0) dwErr = jniInitDevice(m_pFwData.GetFwDataInternalBuffer(),
                    m_imageInfo.nYFix,
                    m_imageInfo.dwDPI,
                    m_imageInfo.dwContrast,
                    m_imageInfo.dwBrightness,
                    m_imageInfo.dwExposure,
                    m_imageInfo.dwGain,
                    m_imageInfo.dwFrameX,
                    m_imageInfo.dwFrameY,
                    m_imageInfo.dwFrameSize,
                    m_imageInfo.dwFrameWidth,
                    m_imageInfo.dwFrameHeight,
                    m_imageInfo.dwImageSize,
                    m_imageInfo.dwImageWidth,
                    m_imageInfo.dwImageHeight,
                    m_imageInfo.nBackgroundImageMean,
                    m_imageInfo.nExposureSaturated);
            // The firmware window replaces the constructor's 640x480 frame geometry and recomputes
            // dwFrameSize, while frameBuffer keeps the size setImageInfo allocated.
            if (dwErr == 0) {
                SetFrameWindow(m_pFwData.GetFwData());
                SetFeatures(m_pFwData.GetFwData());
            }
        }

        // Measures capture speed, builds the brightness table, initializes the fake detector and
        // creates SmartCapture, in that order.
        if (dwErr == 0) dwErr = CreateSmartCaptureObj();
        // Writes the firmware frame window into the sensor's window registers.
        if (dwErr == 0) dwErr = InitDeviceEx();
        if (dwErr == 0) RetrieveConfig();
        if (dwErr == 0) initBrightness();
        return dwErr;
    }

    /**
     * First writes the table exposure for the current brightness through setBrightnessEx, without
     * recording it as a user setting. It then writes the registers directly with the entry for
     * max(brightness, 50). Example: brightness 30 writes table[30], then table[50]; brightness 70
     * writes table[70] twice.
     */
    private long initBrightness() {
        long dwErr = 0;

        int nBrightness = m_imageInfo.dwBrightness;

        long dwInitExposureTime;
        if (nBrightness < DEFAULT_BRIGHTNESS)
            dwInitExposureTime = m_dwBrightnesses[DEFAULT_BRIGHTNESS];
        else
            dwInitExposureTime = m_dwBrightnesses[nBrightness];

        setBrightnessEx(nBrightness, false);
        vxdSetExposure(dwInitExposureTime, true);

        return dwErr;
    }

    /**
     * Builds the firmware-data reader from the serial number and reads it. Only Read's boolean
     * result decides success, and a failure returns 2; the checksum flag is filled but not
     * examined here.
     */
    private long ReadFirmwareData() {
        long dwErr = 0;

        m_pFwData = new Fdu06FwData(this, m_deviceInfo.deviceSN, MAX_ONETIME_CONTROL_DATA_LENGTH);

        boolean[] bChecksumOk = new boolean[1];
        bChecksumOk[0] = false;
        if (m_pFwData.Read(bChecksumOk, false )) {
            dwErr = 0;
        } else {
            dwErr = 2;
        }

        return dwErr;
    }

    /**
     * An existing SmartCapture object is kept, so only the first successful call after
     * construction or close creates one with the new details.
     */
    private long CreateSmartCaptureObj() {
        long dwErr = SetBrightnessTable(m_nDeviceModel, m_nCmosType);

        if (dwErr == 0) dwErr = m_pFakeDetector.initialize( this,
                m_nDeviceModel, m_nCmosType, m_imageInfo.dwImageWidth,
                m_imageInfo.dwImageHeight, m_nFakeDetectionLevel, m_deviceInfo.deviceSN, false );

        if (dwErr == 0) dwErr = SetSmartCaptureDetails();

        if (dwErr == 0) {
            if (m_pSmartCapture3 == null) {
                m_pSmartCapture3 = new SmartCapture3Fdu06( m_pFakeDetector, m_pSc3Details);
            }
        }

        return dwErr;
    }

    /**
     * Reserves room for three images (3*78,000 = 234,000 bytes at default geometry). It samples
     * every tenth brightness entry, indices 0,10,...,100, to get the 11 brightness values. size
     * adds SMART_CAPTURE3_DETAIL.length() minus one to the image bytes.
     */
    private long SetSmartCaptureDetails() {
        long dwErr = 0;

        int size = (m_imageInfo.dwImageSize * 3) + SmartCapture3Fdu06.SMART_CAPTURE3_DETAIL.length() - 1;

        m_pSc3Details = new SmartCapture3Fdu06.SMART_CAPTURE3_DETAIL();
        m_pSc3Details.images = new byte[m_imageInfo.dwImageSize * 3];

        m_pSc3Details.size = size;
        m_pSc3Details.version = 2;
        m_pSc3Details.capture_speed = m_dwSpeedOfCapture;
        m_pSc3Details.num_of_brightnesses = 11;

        for (int i = 0; i < m_pSc3Details.num_of_brightnesses ; i++) {
            m_pSc3Details.brightnesses[i] = m_dwBrightnesses[10 * i];
        }

        m_pSc3Details.image_height = m_imageInfo.dwImageHeight;
        m_pSc3Details.image_width = m_imageInfo.dwImageWidth;
        m_pSc3Details.image_size = m_imageInfo.dwImageSize;
        m_pSc3Details.num_of_images = 3;

        return dwErr;
    }

    /**
     * Example: a 640x480 window from firmware gives dwFrameSize 307,200.
     */
    private void SetFrameWindow(Fdu06FwData.FW_DATA devData) {
        m_imageInfo.dwFrameX = devData.window.x;
        m_imageInfo.dwFrameY = devData.window.y;
        m_imageInfo.dwFrameWidth = devData.window.width;
        m_imageInfo.dwFrameHeight = devData.window.height;
        m_imageInfo.dwFrameSize = m_imageInfo.dwFrameWidth * m_imageInfo.dwFrameHeight;

        return;
    }

    private void SetFeatures(Fdu06FwData.FW_DATA devData) {
        return;
    }

    /**
     * Programs the current frame window and dumps a frame; it always returns 0, whatever the
     * register writes report.
     */
    private long InitDeviceEx() {
        long dwErr = 0;
        SetFrameWindowPos((int)m_imageInfo.dwFrameX, (int)m_imageInfo.dwFrameY, m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight);

        return dwErr;
    }

    /**
     * Fills pInfo from m_imageInfo, the USB device descriptor and the serial number. The
     * descriptor error is overwritten, so only the serial-number read decides the result.
     */
    @Override
    public long getDeviceInfo(DeviceInfoParam pInfo) {
        long error = 0;


        pInfo.comPort = 0x3BD;
        pInfo.comSpeed = 0;
        pInfo.imageWidth = m_imageInfo.dwImageWidth;
        pInfo.imageHeight = m_imageInfo.dwImageHeight;
        pInfo.contrast = m_imageInfo.dwContrast;
        pInfo.brightness = m_imageInfo.dwBrightness;
        pInfo.gain = m_imageInfo.dwGain;
        pInfo.imageDPI = (int) m_imageInfo.dwDPI;

        USBDeviceDescriptor deviceDescriptor = new USBDeviceDescriptor();
        error = getDeviceDescriptor(deviceDescriptor);

        pInfo.FWVersion = deviceDescriptor.bcdDevice;

        error = vxdReadSerialNum(pInfo.deviceSN);
        pInfo.deviceID = 0;
        return error;
    }

    /**
     * Both wrappers end in vxdSetExposureByCommand, which writes the exposure register pair.
     */
    private long setIntegrationTime(long dwIntegrationTime) {
        return setIntegrationTimeEx(dwIntegrationTime);
    }

    private long setIntegrationTimeEx(long dwIntegrationTime) {
        return vxdSetExposureByCommand(dwIntegrationTime);
    }

    /**
     * Writes the native default exposure, times one frame read, then asks native code for the
     * 101-entry table using that speed and the firmware exposure. On a lookup failure it returns 3
     * and leaves m_dwBrightnesses unchanged. m_dwSpeedOfCapture is updated in every case, and it
     * is 0 if timing never ran.
     */
    private long SetBrightnessTable(int nDeviceModel, int nCmosType) {
        long dwStatus = 0;
        long[] dwCaptureSpeed = new long[1];

        int[] brightnessTable = new int[MAX_BRIGHTNESS + 1];

        long dwExposureTimeToMeasureSpeed = jniBrightnessUtilGetDefaultExposure(nDeviceModel, nCmosType);
        dwStatus = setIntegrationTimeEx(dwExposureTimeToMeasureSpeed);
        if (dwStatus == 0) dwStatus = getTimeOfCapture(dwCaptureSpeed);

        if (dwStatus == 0) {
            if (jniBrightnessUtilGetBrightnessRange(nDeviceModel, nCmosType, (int) dwCaptureSpeed[0], (int) m_pFwData.GetFwData().exposure_time, brightnessTable)) {
                for (int i = 0; i <= MAX_BRIGHTNESS; i++) {
                    m_dwBrightnesses[i] = brightnessTable[i];
                }
            } else dwStatus = 3;
        }
        m_dwSpeedOfCapture = dwCaptureSpeed[0];
        return dwStatus;
    }

    /**
     * Dumps a frame, then times a full-frame vxdReadData. If the fake detector reports a lined
     * image it reads once more, for at most two reads. It reports the time and error of the last
     * read. A null pdwTime returns 3.
     */
    private long getTimeOfCapture(long[] pdwTime) {
        long dwTimeStart = 0;
        long dwTimeElapsed = 0;
        long dwError = 0;
        int nCount = 0;

        if (pdwTime == null) {
            dwError = 3;
        }
        else {
            boolean bIsTwoToneImage = false;

            dumpFrame();

            do {
                nCount++;
                dwTimeStart = System.currentTimeMillis();
                dwError = vxdReadData(m_imageInfo.frameBuffer, m_imageInfo.dwFrameSize, false);
                dwTimeElapsed = System.currentTimeMillis() - dwTimeStart;
                if (m_pFakeDetector != null) {
                    bIsTwoToneImage = m_pFakeDetector.IsLinedImage(m_imageInfo.dwFrameWidth,
                            m_imageInfo.dwFrameHeight, m_imageInfo.frameBuffer);
                    if (!bIsTwoToneImage)
                        nCount = 2;
                }
                else nCount = 2;
            } while (nCount < 2);

            pdwTime[0] = dwTimeElapsed;
        }
        return dwError;
    }

    /**
     * fine is ignored. coarse is written as the integration time and is cached in dwExposure only
     * if the write succeeds.
     */
    @Override
    public long setExposureEx(long coarse, long fine) {
        long dwStatus = 0;

        if (dwStatus == 0) {
            dwStatus = setIntegrationTime(coarse);
        }

        if (dwStatus == 0)
            m_imageInfo.dwExposure = coarse;

        return dwStatus;
    }

    /**
     * Looks up the exposure for brightness and writes it. With bUserSet false, as initBrightness
     * passes, dwBrightness stays unchanged; brightness must be within 0..100 to index the table.
     */
    @Override
    public long setBrightnessEx(int brightness, boolean bUserSet) {
        long dwErr = 0;
        final long CMOS_GAIN = -1;

        long intg_time = getIntegrationTime(brightness);
        dwErr = setExposureEx(intg_time, CMOS_GAIN);
        if (dwErr == 0) {
            if (bUserSet) m_imageInfo.dwBrightness = brightness;
        }
        return dwErr;
    }

    private long getIntegrationTime(int iBrightness) {
        return m_dwBrightnesses[iBrightness];
    }

    /**
     * Reads a frame into frameBuffer. It then either corrects it into destImage and reports image
     * dimensions, or copies the raw bytes and reports frame dimensions; pbInvert receives bModify.
     * A null destImage returns 3 and a failed read returns 52.
     */
    @Override
    public long captureImage(byte[] destImage, boolean bModify, boolean bDump, int[] pDestWidth, int[] pDestHeight, boolean[] pbInvert) {
        long dwErr = 0;
        if (destImage == null) dwErr = 3;
        else if (ReadImage(m_imageInfo.frameBuffer, bDump, false ) != 0) dwErr = 52;
        else {
            int destWidth, destHeight;
            if (bModify) {
                destWidth = m_imageInfo.dwImageWidth;
                destHeight = m_imageInfo.dwImageHeight;
                doModify(m_imageInfo.frameBuffer, destImage);
            } else {
                destWidth = m_imageInfo.dwFrameWidth;
                destHeight = m_imageInfo.dwFrameHeight;

                // Copies min(frame size, destImage length) bytes; e.g. a 78,000-byte destination
                // receives only the first 78,000 of 307,200 frame bytes.
                int maxLength = m_imageInfo.dwFrameSize;
                if (destImage.length < m_imageInfo.dwFrameSize)
                    maxLength = destImage.length;

                for (int i = 0; i < maxLength; i++)
                    destImage[i] = m_imageInfo.frameBuffer[i];
            }

            if (pDestWidth != null) pDestWidth[0] = destWidth;
            if (pDestHeight != null) pDestHeight[0] = destHeight;
            if (pbInvert != null) pbInvert[0] = bModify;
            dwErr = 0;
        }
        return dwErr;
    }

    @Override
    public long captureImage(byte[] destImage, boolean bModify, int[] pDestWidth, int[] pDestHeight, boolean[] pbInvert) {
        // Same capture without forcing the dump start command.
        return captureImage(destImage, bModify, false, pDestWidth, pDestHeight, pbInvert);
    }

    void RetrieveConfig() {
    }

    /**
     * Caps values above 9; smaller values, negatives included, are stored as given, and the result
     * is always 0.
     */
    public long SetFakeDetectionLevel(int dwData) {
        long dwError = 0;
        if (dwData > 9) dwData = 9;
        if (dwError == 0) {
            m_nFakeDetectionLevel = dwData;
        }
        return dwError;
    }

    /**
     * Only the low byte reaches register 0x32, but the full int is cached, and only after a
     * successful write.
     */
    public long setGainValueEx(int gain) {
        long dwError = 0;
        if ((dwError = vxdSetGainValue(gain)) == 0) {
            m_imageInfo.dwGain = gain;
            dwError = 0;
        }
        return dwError;
    }

    /**
     * With no USB interface it returns 2. Otherwise it initializes USB and rejects any product id
     * other than 0x2201 with 0x3D. It then records firmware version and ids, runs the init chain,
     * waits one second and dumps a frame.
     */
    @Override
    public long openDevice(long deviceID) {
        if (getSGUsbInterface() == null) {
            m_ErrorCode = 0x2;
            return m_ErrorCode;
        }

        m_ErrorCode = getSGUsbInterface().fduUSBInitialize();
        if(m_ErrorCode != 0){
            closeDevice();
        } else {

            int productId = getSGUsbInterface().getDevice().getProductId();
            if (productId != 0x2201) {
                closeDevice();
                m_ErrorCode = 0x3D;
                return m_ErrorCode;
            }

            // vxdSetExposure compares dwFwVersion against 0x2203 whenever it is called without
            // direct access.
            m_deviceIdInfo.dwFwVersion = getFirmwareVersion();
            m_deviceIdInfo.dwVid       = getSGUsbInterface().getDevice().getVendorId();
            m_deviceIdInfo.dwPid       = getSGUsbInterface().getDevice().getProductId();

            m_ErrorCode = initDevice();

            // An interrupt during the wait is only printed, and the catch clears the thread's
            // interrupted status.
            try {
                Thread.sleep(1000);
            } catch(InterruptedException e) {
                e.printStackTrace();
            }

            dumpFrame();

            if(m_ErrorCode != 0) {
                closeDevice();
            }
        }


        // A failed frame dump here triggers a sensor reset, which rewrites the register table and
        // the current frame window.
        if (dumpFrame() != 0) {
            resetCMOSImager();
        }

        return m_ErrorCode;
    }

    /**
     * Turns the LED off before closing USB. It returns 0 whenever the interface exists, whatever
     * those calls report.
     */
    @Override
    public long closeDevice() {
        if (getSGUsbInterface() == null) {
            m_ErrorCode = 0x2;
            return m_ErrorCode;
        }

        setLedOnEx(false);
        getSGUsbInterface().fduUSBCloseValdaTor();
        m_ErrorCode = 0;
        return m_ErrorCode;
    }

    @Override
    public long dumpFrame() {
        return vxdDumpFrame();
    }

    @Override
    public long resetCMOSImager() {
        // Sends the reset command, then rewrites the default registers and the current frame
        // window. The result is InitDeviceEx's, which is always 0.
        vxdResetCMOSImager();

        InitSensorReg();
        return InitDeviceEx();
    }

    @Override
    public long getImage(byte[] buffer) {
        // Uses the current smart-capture setting and also stores the result in m_ErrorCode.
        long dwErr = getImage(buffer, m_bUseSmartCapture);
        m_ErrorCode = dwErr;
        return m_ErrorCode;
    }

    /**
     * Runs one SmartCapture pass between Start and End, passing the current fake level,
     * brightness, exposure and modify flag.
     */
    public long getImage(byte[] buffer, boolean bSmartCapture) {
        m_pSmartCapture3.Start(m_nFakeDetectionLevel, false);
        long dwError = m_pSmartCapture3.GetImage(buffer, m_nFakeDetectionLevel, m_imageInfo.dwBrightness,
                m_imageInfo.dwExposure, true, m_bModifyImage, bSmartCapture );

        m_pSmartCapture3.End();

        return dwError;
    }

    /**
     * Address 0 sets the fake level (capped at 9), address 5 enables smart capture for any
     * non-zero data, and address 119 resets the sensor; other addresses are ignored.
     */
    @Override
    public void writeData(byte addr, byte data) {
        switch (addr){
            case 0:
                SetFakeDetectionLevel(data);
                break;

            case 5:
                m_bUseSmartCapture = data != 0;
                break;

            case 119:
                resetCMOSImager();
                break;

            default:
                break;
        }
    }

    /**
     * Index 0 returns the fake level and indexes 1 and 5 return the modify and smart-capture flags
     * as 1 or 0; any other index returns -1.
     */
    public byte readData(byte index) {
        byte bRet = -1;

        switch (index){
            case 0:
                bRet = (byte)m_nFakeDetectionLevel;
                break;
            case 1:
                if(m_bModifyImage)
                    bRet = 1;
                else
                    bRet = 0;
                break;

            case 5:
                if (m_bUseSmartCapture) bRet = 1;
                else bRet = 0;
                break;

            default:
                break;
        }

        return bRet;
    }

    public long setExposure(long coarse, long fine){
        return setExposureEx(coarse, fine);
    }

    @Override
    public long getImageEx(byte[] buffer, long timeout, long dispWnd, long quality) {
        return getImageEx(buffer, timeout, dispWnd, quality, m_bUseSmartCapture);
    }

    /**
     * Clamps quality to 0..100, then repeats SmartCapture captures until one succeeds with a score
     * of at least quality or timeout ms pass; a timeout returns 0x36. The do-while makes at least
     * one attempt, so timeout 0 tries exactly once.
     */
    private long getImageEx(byte[] buffer, long timeout, long dispWnd, long quality, boolean bSmartCapture) {
        boolean bTimeout = false;
        boolean bNotBreak = false;
        long dwStatus = 0;

        if(quality > 100)
            quality = 100;
        if(quality < 0)
            quality = 0;

        // Dimensions come from getDeviceInfo, which also performs descriptor and serial-number
        // reads on every call; raw mode switches to frame dimensions below.
        DeviceInfoParam pInfo = new DeviceInfoParam();
        getDeviceInfo(pInfo);
        long width = pInfo.imageWidth;
        long height = pInfo.imageHeight;

        if (!m_bModifyImage) {
            width = m_imageInfo.dwFrameWidth;
            height = m_imageInfo.dwFrameHeight;
        }

        boolean bUseDCapture = false;
        m_pSmartCapture3.Start(m_nFakeDetectionLevel, bUseDCapture);

        long start_time = System.currentTimeMillis();
        do {
            dwStatus = m_pSmartCapture3.GetImage(buffer, m_nFakeDetectionLevel, m_imageInfo.dwBrightness,
                    m_imageInfo.dwExposure, false, m_bModifyImage, bSmartCapture);
            if(dwStatus == 0 && IprocUtilCheckImageQuality2((int) width, (int) height, buffer) >= (int)quality) {

                dwStatus = 0;
                break;
            }
            bTimeout = (System.currentTimeMillis() - start_time) >= timeout;
        } while (!bTimeout || bNotBreak);

        m_pSmartCapture3.End();

        if(bTimeout) dwStatus = 0x36;

        return dwStatus;
    }

    private long InitSensorReg() {
        return vxdInitSensorReg();
    }

    private long doModify(byte[] srcImage, byte[] destImage) {
        return jniDoModify(srcImage, destImage);
    }

    /**
     * The read starts with the dump command when exposure is 500 or less or when bDump is set.
     * Example: exposure 600 with bDump false gives a plain read, while exposure 400 gives a dump
     * read. The copy branch moves dwFrameSize bytes, so buffer must hold that many.
     */
    private long ReadImage(byte[] buffer, boolean bDump, boolean bModify)
    {
        long dwError = 0;

        int EXPOSURE_SPLIT_IMAGE = 500;
        boolean bDumpEx = false;

        if (m_imageInfo.dwExposure > EXPOSURE_SPLIT_IMAGE) {
            bDumpEx = false;
        } else {
            bDumpEx = true;
        }

        if (bDumpEx || bDump) {
            bDumpEx = true;
        } else {
            bDumpEx = false;
        }

        if (dwError == 0) {
            dwError = ReadImageData(m_imageInfo.frameBuffer, m_imageInfo.dwFrameSize, bDumpEx);
        }

        if (dwError == 0) {

            if (bModify)
                jniDoModify(m_imageInfo.frameBuffer, buffer);
            else {
                for (int i = 0; i < m_imageInfo.dwFrameSize; i++)
                    buffer[i] = m_imageInfo.frameBuffer[i];
            }
        }
        return dwError;
    }

    private long ReadImageData(byte[] buffer, long dwSize, boolean bDump) {
        return vxdReadData(buffer, dwSize, bDump);
    }

    /**
     * Writes the window registers, then dumps a frame.
     */
    public void SetFrameWindowPos(int x, int y, int width, int height) {
        SetWindowRegister(x, y, width, height);
        dumpFrame();
    }

    /**
     * x and width give bits 8-9 and y and the padded height bit 8 to register 0xF0, placed at bits
     * 6-7, 4-5, 3 and 2. Example: x=0, y=0, width 260, height 300 gives heightExtra 302, 0xF0 =
     * 0x10|0x04 = 0x14, 0xF2 = 4 and 0xF4 = 303 & 0xFF = 0x2F.
     */
    void SetWindowRegister(int x, int y, int width, int height) {
        byte data = 0;

        // The padded height is height+2 capped at 480, and only its bit 8 reaches 0xF0; the low
        // byte in 0xF4 comes from height+3.
        int heightExtra = height + 2;
        if (heightExtra > ST77A_MAX_IMAGE_HEIGHT) heightExtra = ST77A_MAX_IMAGE_HEIGHT;

        // Register 0xF0 holds the high bits of x, width, y and the padded height
        data |= (((byte) ((x & 0x3FF) >> 8)) << 6);
        data |= (((byte) ((width & 0x3FF) >> 8)) << 4);
        data |= (((byte) ((y & 0x1FF) >> 8)) << 3);
        data |= (((byte) ((heightExtra & 0x1FF) >> 8)) << 2);

        vxdSetSensorRegister(0xF0, data);
        vxdSetSensorRegister(0xF1, x & 0xFF);
        vxdSetSensorRegister(0xF2, width & 0xFF);
        vxdSetSensorRegister(0xF3, y & 0xFF);
        // Addition binds tighter than &, so this sends (height + 3) & 0xFF.
        vxdSetSensorRegister(0xF4, height + 3 & 0xFF);
    }

    /**
     * Any non-zero control status becomes 2; the finger state comes back through pIsLiveFinger.
     */
    @Override
    public long getStatusOfTouchChip(boolean[] pIsLiveFinger) {
        long dwError = 0;
        if (vxdCheckLiveFinger(pIsLiveFinger) != 0) {
            dwError = 2;
        }

        return dwError;
    }

    /**
     * Writes a fixed register table, ending with a default window at 0xF0-0xF4. The result of each
     * write is ignored, and 0 is always returned.
     */
    private long vxdInitSensorReg() {
        vxdSetSensorRegister(0x04, 0x2);
        vxdSetSensorRegister(0x05, 0x7);
        vxdSetSensorRegister(0x11, 0x4);
        vxdSetSensorRegister(0x12, 0xa);

        vxdSetSensorRegister(0x13, 0x1f);

        vxdSetSensorRegister(0x16, 0x89);
        vxdSetSensorRegister(0x1b, 0x90);
        vxdSetSensorRegister(0x1f, 0x52);
        vxdSetSensorRegister(0x22, 0x00);
        vxdSetSensorRegister(0x25, 0x00);
        vxdSetSensorRegister(I2C_EXPO_H, 0x5);
        vxdSetSensorRegister(I2C_EXPO_L, 0x14);
        vxdSetSensorRegister(0x32, 0x00);


        vxdSetSensorRegister(0x40, 0x00);
        vxdSetSensorRegister(0x43, 0xC0);
        vxdSetSensorRegister(0x44, 0x48);
        vxdSetSensorRegister(0x45, 0x28);
        vxdSetSensorRegister(0x46, 0x08);
        vxdSetSensorRegister(0x47, 0x15);
        vxdSetSensorRegister(0x48, 0x1E);
        vxdSetSensorRegister(0x49, 0x13);
        vxdSetSensorRegister(0x4a, 0x63);
        vxdSetSensorRegister(0x4b, 0xC4);
        vxdSetSensorRegister(0x4c, 0x3C);
        vxdSetSensorRegister(0x4e, 0x17);
        vxdSetSensorRegister(0x4f, 0x8A);
        vxdSetSensorRegister(0x50, 0x94);
        vxdSetSensorRegister(0x5a, 0x00);


        vxdSetSensorRegister(0x60, 0x00);
        vxdSetSensorRegister(0x61, 0x08);
        vxdSetSensorRegister(0x62, 0x01);
        vxdSetSensorRegister(0x63, 0x7F);
        vxdSetSensorRegister(0x64, 0x80);
        vxdSetSensorRegister(0x65, 0xD0);
        vxdSetSensorRegister(0x66, 0x8C);
        vxdSetSensorRegister(0x67, 0xC8);
        vxdSetSensorRegister(0x68, 0x8B);
        vxdSetSensorRegister(0x69, 0x8A);
        vxdSetSensorRegister(0x6a, 0x73);
        vxdSetSensorRegister(0x6b, 0x90);
        vxdSetSensorRegister(0x6c, 0x70);
        vxdSetSensorRegister(0x6d, 0x88);
        vxdSetSensorRegister(0x6e, 0x77);
        vxdSetSensorRegister(0x6f, 0x46);
        vxdSetSensorRegister(0x70, 0xEA);


        // A byte cast turns values above 0x7F into negative ints, but vxdSetSensorRegister keeps
        // only the low 8 bits, so the register gets the same bits either way.
        vxdSetSensorRegister(0x71, (byte) 0x60);
        vxdSetSensorRegister(0x72, (byte) 0x05);
        vxdSetSensorRegister(0x73, (byte) 0x02);
        vxdSetSensorRegister(0x74, (byte) 0x0C);
        vxdSetSensorRegister(0x75, (byte) 0x0F);
        vxdSetSensorRegister(0x76, (byte) 0x20);
        vxdSetSensorRegister(0x77, (byte) 0xB7);
        vxdSetSensorRegister(0x78, (byte) 0x97);
        
        vxdSetSensorRegister(0x80, (byte) 0x8F);
        vxdSetSensorRegister(0x81, (byte) 0x0C);
        vxdSetSensorRegister(0x82, (byte) 0x3A);
        vxdSetSensorRegister(0x83, (byte) 0x00);
        vxdSetSensorRegister(0x84, (byte) 0x50);
        vxdSetSensorRegister(0x86, (byte) 0xA1);
        vxdSetSensorRegister(0x87, 0x04);
        vxdSetSensorRegister(0x88, 0x28);
        vxdSetSensorRegister(0x89, 0x0F);
        
        vxdSetSensorRegister(0x92, (byte) 0x00);
        vxdSetSensorRegister(0x93, (byte) 0x10);
        vxdSetSensorRegister(0x94, (byte) 0x1D);
        vxdSetSensorRegister(0x95, (byte) 0x40);
        vxdSetSensorRegister(0x96, (byte) 0x10);
        vxdSetSensorRegister(0x97, (byte) 0x1D);
        vxdSetSensorRegister(0x98, (byte) 0x40);
        vxdSetSensorRegister(0x99, (byte) 0x24);
        vxdSetSensorRegister(0x9a, (byte) 0x50);
        
        vxdSetSensorRegister(0xa4, (byte) 0xdd);
        vxdSetSensorRegister(0xa5, (byte) 0xdd);
        vxdSetSensorRegister(0xa6, (byte) 0xdd);
        vxdSetSensorRegister(0xa7, (byte) 0xdc);
        vxdSetSensorRegister(0xa8, (byte) 0xba);
        vxdSetSensorRegister(0xa9, (byte) 0x00);
        vxdSetSensorRegister(0xaa, (byte) 0x00);
        vxdSetSensorRegister(0xab, (byte) 0x00);
        vxdSetSensorRegister(0xac, (byte) 0x00);
        vxdSetSensorRegister(0xad, (byte) 0x00);
        vxdSetSensorRegister(0xae, (byte) 0x00);
        vxdSetSensorRegister(0xaf, (byte) 0x98);
        vxdSetSensorRegister(0xb0, (byte) 0x90);
        vxdSetSensorRegister(0xb1, (byte) 0x00);
        vxdSetSensorRegister(0xb2, (byte) 0x04);
        vxdSetSensorRegister(0xb3, (byte) 0x0c);
        vxdSetSensorRegister(0xb4, (byte) 0x22);
        vxdSetSensorRegister(0xb5, (byte) 0x42);
        vxdSetSensorRegister(0xb6, (byte) 0x5D);
        vxdSetSensorRegister(0xb7, (byte) 0x72);
        vxdSetSensorRegister(0xb8, (byte) 0x86);
        vxdSetSensorRegister(0xb9, (byte) 0x97);
        vxdSetSensorRegister(0xba, (byte) 0xA5);
        vxdSetSensorRegister(0xbb, (byte) 0xB2);
        vxdSetSensorRegister(0xbc, (byte) 0xC9);
        vxdSetSensorRegister(0xbd, (byte) 0xDD);
        vxdSetSensorRegister(0xbe, (byte) 0xF0);
        vxdSetSensorRegister(0xbf, (byte) 0xF8);
        vxdSetSensorRegister(0xc0, (byte) 0xFF);



        vxdSetSensorRegister(0xc1, (byte) 0x20);
        vxdSetSensorRegister(0xc2, (byte) 0xE5);
        vxdSetSensorRegister(0xc3, (byte) 0xFB);
        vxdSetSensorRegister(0xc4, (byte) 0x13);
        vxdSetSensorRegister(0xc5, (byte) 0x25);
        vxdSetSensorRegister(0xc6, (byte) 0x07);
        vxdSetSensorRegister(0xc7, (byte) 0xF5);
        vxdSetSensorRegister(0xc8, (byte) 0xEB);
        vxdSetSensorRegister(0xc9, (byte) 0x20);
        vxdSetSensorRegister(0xca, (byte) 0xC0);
        vxdSetSensorRegister(0xcb, (byte) 0x08);
        vxdSetSensorRegister(0xcc, (byte) 0x08);
        vxdSetSensorRegister(0xcd, (byte) 0x05);
        vxdSetSensorRegister(0xce, (byte) 0x05);
        vxdSetSensorRegister(0xcf, (byte) 0x18);
        vxdSetSensorRegister(0xd0, (byte) 0x20);
        vxdSetSensorRegister(0xd1, (byte) 0x24);
        vxdSetSensorRegister(0xd2, (byte) 0x66);
        vxdSetSensorRegister(0xD3, (byte) 0x00);
        vxdSetSensorRegister(0xD4, (byte) 0x10);
        vxdSetSensorRegister(0xD5, (byte) 0x10);
        vxdSetSensorRegister(0xD6, (byte) 0x10);
        vxdSetSensorRegister(0xD7, (byte) 0x00);
        vxdSetSensorRegister(0xD8, (byte) 0x00);
        vxdSetSensorRegister(0xD9, (byte) 0x00);
        vxdSetSensorRegister(0xDA, (byte) 0x00);
        vxdSetSensorRegister(0xDB, (byte) 0xFF);
        vxdSetSensorRegister(0xDC, (byte) 0X0a);
        vxdSetSensorRegister(0xDD, (byte) 0xff);
        vxdSetSensorRegister(0xDE, (byte) 0x00);
        vxdSetSensorRegister(0xDF, (byte) 0xff);
        vxdSetSensorRegister(0xE0, (byte) 0x00);
        vxdSetSensorRegister(0xE1, (byte) 0x28);
        vxdSetSensorRegister(0xe2, (byte) 0x46);

        // In initDevice and resetCMOSImager this default window is replaced when InitDeviceEx
        // later writes the current frame window.
        vxdSetSensorRegister(0xf0, (byte) 0x24);
        vxdSetSensorRegister(0xf1, (byte) 0x00);
        vxdSetSensorRegister(0xf2, (byte) 0x80);
        vxdSetSensorRegister(0xf3, (byte) 0x00);
        vxdSetSensorRegister(0xf4, (byte) 0xE0);
        vxdSetSensorRegister(0x03, (byte) 0x05);
        vxdSetSensorRegister(0x7A, (byte) 0x90);
        vxdSetSensorRegister(0x7B, (byte) 0xB0);
        vxdSetSensorRegister(0x7C, (byte) 0x80);

        return 0;
    }

    /**
     * Sends a host-to-device vendor request 0x22 with the I2C device id as value and the register
     * address as index. One byte, the low 8 bits of data, is sent from a four-byte buffer. The
     * result is also left in m_ErrorCode.
     */
    private long vxdSetSensorRegister(int addr, int data) {
        m_ErrorCode = 0x2;
        byte[] buffer = new byte[4];
        buffer[0] = (byte)data;
        m_ErrorCode = getSGUsbInterface().fduUSBControlMessage(0x40, 0x22, m_i2cParams.nDeviceId, addr, buffer, 1);
        return m_ErrorCode;
    }

    /**
     * Sends request 0x14 with no data; any non-zero result becomes 2.
     */
    private long vxdResetCMOSImager() {
        if (getSGUsbInterface().fduUSBControlMessage(0x40, 0x14, 0, 0, null, 0) != 0) return 0x2;

        return 0;
    }

    /**
     * isWrite selects an OUT request 0x8 or an IN request 0x9 at index 0x1C24; for IN, the reply
     * is written into intgTime.
     */
    private long vxdWriteIntgTime(byte[] intgTime, int length, boolean isWrite) {
        if (isWrite) {
            m_ErrorCode = getSGUsbInterface().fduUSBControlMessage(0x40, 0x8, 0x0, 0x1C24, intgTime, length);
        } else {
            m_ErrorCode = getSGUsbInterface().fduUSBControlMessage(0xC0, 0x9, 0x0, 0x1C24, intgTime, length);
        }

        return m_ErrorCode;
    }

    private long vxdReadIntgTime(byte[] intgTime, int length) {
        return (vxdWriteIntgTime(intgTime, length, false));
    }

    /**
     * Writes the whole buffer to the named file in a fixed download directory, truncating any
     * existing content; every exception is swallowed.
     */
    private void DumpFile(String fileName, byte[] buffer) {
        try {
            File myFile = new File("/sdcard/Download/" + fileName);
            myFile.createNewFile();
            FileOutputStream fOut = new FileOutputStream(myFile);
            fOut.write(buffer, 0, buffer.length);
            fOut.close();
        } catch (Exception e) {
        }
    }

    /**
     * Rounds size up to a multiple of 512, then reads between the start and stop commands.
     * Example: 78,000 becomes 78,511, then 78,336; 307,200 stays as it is. A null buffer returns
     * 3.
     */
    private long vxdReadData(byte[] buffer, long size, boolean bDump) {
        long TXRcount = (size + 511);

        long dwErr = 0;
        if (buffer == null) dwErr = 0x3;
        else {
            dwErr = vxdStartSendingImage(bDump);
            if (dwErr == 0) {
                // Round the read length up to a multiple of 512 bytes
                TXRcount = TXRcount - (TXRcount % 512);

                long result = vxdReadStream(buffer, (int) TXRcount, m_transferParams.dwTransferSize);

                // The stop command is sent even when the bulk read failed; a stop error takes
                // precedence over the read status.
                dwErr = vxdStopSendingImage();

                if (dwErr == 0)
                    dwErr = result;

            }
        }

        return dwErr;
    }

    /**
     * Request 1 starts a plain transfer and request 3 is used when bDump is set; any non-zero
     * result becomes 2.
     */
    protected long vxdStartSendingImage(boolean bDump) {
        int nCommand = 1;

        if (bDump)
            nCommand = 3;

        if (getSGUsbInterface().fduUSBControlMessage(0x40, nCommand, 0, 0, null, 0) != 0) return 0x2;

        return 0;
    }

    /**
     * Reads chunks of at most transferSize into a reused staging buffer and copies each one to its
     * running offset in buffer. The last chunk shrinks to what remains, e.g. 307,200 bytes take
     * four 76,800-byte reads. A negative count stops the loop with 0x35.
     */
    private long vxdReadStream(byte[] buffer, int sizeofBuffer, int transferSize) {
        long dwStatus = 0;

        int dwTotalBytesRead = 0;
        int dwBytesRead = 0;
        byte[] part_buffer = new byte[transferSize];

        int dwBytesToRead = sizeofBuffer;
        while (dwBytesToRead > 0) {
            if (dwBytesToRead < transferSize) transferSize = dwBytesToRead;
            dwBytesRead = (int) getSGUsbInterface().fduUSBBulkRead(transferSize, part_buffer);
            if (dwBytesRead < 0) {
                dwStatus = 0x35;
                break;
            } else {
                for (int i = 0; i < dwBytesRead; i++) buffer[dwTotalBytesRead + i] = part_buffer[i];
                dwTotalBytesRead += dwBytesRead;
            }
            dwBytesToRead -= dwBytesRead;
        }

        return dwStatus;
    }

    /**
     * An IN request 0x16 returns 4 bytes. First byte 0 means a finger is present and 1 means none;
     * any other value leaves isFinger unchanged.
     */
    private long vxdCheckLiveFinger(boolean[] isFinger) {
        byte[] data = new byte[4];
        m_ErrorCode = getSGUsbInterface().fduUSBControlMessage(0xC0, 0x16, 0, 0, data, 4);
        if (data[0] == 0x0) {
            isFinger[0] = true;
        } else if (data[0] == 0x1) {
            isFinger[0] = false;
        }

        return m_ErrorCode;
    }

    private long vxdSetGainValue(int dwGainValue, boolean bDirectAccess) {
        return vxdSetGainValue(dwGainValue);
    }

    /**
     * Only the low byte is written, e.g. gain 300 sends 44.
     */
    private long vxdSetGainValue(int dwGainValue) {
        byte gain = (byte)(dwGainValue & 0xFF);
        return vxdSetSensorRegister(0x32, gain);
    }

    /**
     * Direct access, or firmware below 0x2203, writes the register pair here; otherwise
     * vxdSetExposureByCommand runs. Only the low 16 bits count, e.g. 600 gives high 0x02 and low
     * 0x58.
     */
    private long vxdSetExposure(long dwExposureLine, boolean bDirectAccess) {
        long dwStatus = 0;
        byte byExposureHigh = 0;
        byte byExposureLow = 0;

        if (bDirectAccess || m_deviceIdInfo.dwFwVersion < 0x2203)
        {
            byExposureHigh = (byte) ((0xFFFF & dwExposureLine) >> 8);
            byExposureLow = (byte) (0xFF & dwExposureLine);
            dwStatus = vxdSetSensorRegister(I2C_EXPO_H, byExposureHigh);
            // The low byte is written only if the high-byte write succeeded.
            if (dwStatus == 0) {
                dwStatus = vxdSetSensorRegister(I2C_EXPO_L, byExposureLow);
            }
        } else {
            dwStatus = vxdSetExposureByCommand(dwExposureLine);
        }
        return dwStatus;
    }

    @Override
    protected long vxdSetExposureByCommand(long ExposureLine) {
        byte byExposureHigh = (byte) ((0xFFFF & ExposureLine) >> 8);
        byte byExposureLow  = (byte) (0xFF & ExposureLine);

        long dwStatus = vxdSetSensorRegister(I2C_EXPO_H, byExposureHigh);
        if (dwStatus == 0) {
            dwStatus = vxdSetSensorRegister(I2C_EXPO_L, byExposureLow);
        }

	    return dwStatus;
    }

    /**
     * Request 0x05 with value 1; any non-zero control result becomes 0x33.
     */
    public long vxdDumpFrame(){
        long dwStatus = getSGUsbInterface().fduUSBControlMessage(0x40, 0x05, 0x1, 0, null, 0);
        if (dwStatus != 0) dwStatus = 0x33;

        return dwStatus;
    }

    @Override
    public long WriteFWData(byte[] fwData, int length, boolean isWrite) {
        return vxdWriteFWData(0, fwData, length, isWrite);
    }

    @Override
    public long WriteFWData(int baseOffset, byte[] fwData, int length, boolean isWrite) {
        return vxdWriteFWData(baseOffset, fwData, length, isWrite);
    }

    /**
     * Moves length bytes to or from the firmware-data area at SEEPROM_ADDR_FIRMWARE_DATA +
     * baseOffset in chunks of up to 4096. Writes copy each chunk out of fwData, and every
     * successful transfer copies the chunk back, which is how reads return data. Example: 10,000
     * bytes go as 4096, 4096 and 1808 at offsets 0, 4096 and 8192. The first failure returns 0x33,
     * with earlier chunks already transferred.
     */
    public long vxdWriteFWData(int baseOffset, byte[] fwData, int length, boolean isWrite) {
        boolean bDone = false;
        int offset = 0;
        int bytesRead = 0;

        while (!bDone) {
            int reqType = isWrite ? 0x40 : 0xC0;
            int request = 0x8;
            int value = 0;
            int index = offset + baseOffset + SEEPROM_ADDR_FIRMWARE_DATA;

            int reqLength = 0;
            if (length > MAX_ONETIME_CONTROL_DATA_LENGTH) {
                reqLength = MAX_ONETIME_CONTROL_DATA_LENGTH;
                offset += MAX_ONETIME_CONTROL_DATA_LENGTH;
                length -= MAX_ONETIME_CONTROL_DATA_LENGTH;
            } else {
                reqLength = length;
                offset += length;
                bDone = true;
            }

            byte[] data = new byte[reqLength];
            if (isWrite) {
                for (int i = 0; i < reqLength; i++) {
                    data[i] = fwData[bytesRead + i];
                }
            }

            m_ErrorCode = getSGUsbInterface().fduUSBControlMessage(reqType, request, value, index, data, reqLength);
            if (m_ErrorCode != 0) {
                return 0x33;
            } else {
                for (int i = 0; i < reqLength; i++) {
                    fwData[bytesRead + i] = data[i];
                }
                bytesRead += reqLength;
            }
        }

        return 0;
    }
}
