/*
 * Drives a USB fingerprint sensor on Android and hands its raw frames to native library methods.
 * These native methods do background compensation, finger detection, preprocessing, template
 * extraction and matching. Calls must come in this order: UFA_FindDevice, which finds the device
 * by vendor and product id and may request permission; then UFA_Init, which opens interface 0 and
 * reads calibration values by control transfers; then a capture. UFA_CaptureSingle blocks the
 * caller, while UFA_StartCapturing runs two threads and reports through a callback.
 * UFA_ExtractTemplate works only after a finger-confirmed frame, and UFA_Uninit comes last. A
 * producer thread fills a 20-slot frame ring indexed by m_nTop, and consumers follow it through
 * m_pn. The volatile flags bThreadFlag, bAbortCapturing and bUSBisdominated coordinate the
 * threads.
 */
package com.android.biomini;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Public UFA_ methods return the int status codes below. Apart from UFA_FindDevice, UFA_Init,
 * UFA_GetSerialNumber and UFA_GetErrorString, each returns UFA_ERR_NOT_INITIALIZED until UFA_Init
 * has succeeded.
 */
public class BioMiniAdnroid {
	public static final String TAG = "BioMini SDK";
	/**
	 * FALSE and TRUE are int flags, compared against native results and against the marker byte
	 * stored in each frame slot.
	 */
	static final int FALSE = 0;
	static final int TRUE = 1;
	static {
		// Runs once when the class loads; every native method declared at the end of the class
		// depends on this library being loaded.
		System.loadLibrary("BioMiniAndroid"); // load native library
	}

	/**
	 * The same action string is used for the PendingIntent and for the IntentFilter, so the
	 * registered receiver gets the permission result.
	 */
	protected static final String ACTION_USB_PERMISSION = "com.android.biomini.USB_PERMISSION";

	private final Context mApplicationContext;
	private final UsbManager mUsbManager;
	/**
	 * Opened in UFA_Init, closed when Init fails after opening or in UFA_Uninit; every control and
	 * bulk transfer goes through it.
	 */
	private UsbDeviceConnection conn;
	/**
	 * Set in UFA_Init from the bulk endpoints of interface 0; if several bulk endpoints share a
	 * direction, the last one found is kept.
	 */
	private UsbEndpoint epIN = null;
	private UsbEndpoint epOUT = null;
	private Thread mUsbThread;
	private Thread mStartCapturingThread;
	/**
	 * Set by enumerate when permission is already held, or later by PermissionReceiver once
	 * permission is granted; cleared by UFA_Uninit.
	 */
	private UsbDevice mDevice;
	private boolean bInitialized = false;
	/**
	 * Set by enumerate on a vendor/product match and reset by UFA_FindDevice after it has been
	 * read.
	 */
	private boolean bDeviceFound = false;
	/**
	 * Keeps the capture loops running; whichever loop ends first clears it, which also stops the
	 * other one.
	 */
	private volatile boolean bThreadFlag;
	/**
	 * Set by UFA_AbortCapturing and cleared at the start of each capture; only StartCapturingLoop
	 * reads it.
	 */
	private volatile boolean bAbortCapturing;
	/**
	 * True from CaptureFrameStart until CaptureFrameStop. While true it rejects new captures,
	 * parameter changes and callback changes, and UFA_Uninit spins until it drops.
	 */
	private volatile boolean bUSBisdominated = false;
	/**
	 * 1 for UFA_CaptureSingle, 2 for UFA_StartCapturing; in mode 1 the bulk loop stops after the
	 * first finger-confirmed slot.
	 */
	private int m_nCaptureMode;
	/**
	 * Milliseconds counted from m_Start; 0 disables the timeout check in both consumer loops.
	 */
	private long m_TimeOut;
	/**
	 * Index 0..7 into the threshold table and the nMaxFingerCount table; the clamp in
	 * UFA_SetParameter keeps it in range.
	 */
	private int m_nSensitivity = 7;
	private int m_SecurityLevel;
	private int m_FastMode;
	private int m_TemplateType;
	private long m_Start;
	/**
	 * Slot of the newest completed frame pair in the rings, -1 before the first one; the bulk
	 * thread writes it and the consumer loops read it.
	 */
	private volatile int m_nTop;
	/**
	 * Filled from bytes 2..5 of each frame's control reply; m_nLTop wraps at 5, so only the first
	 * five entries are written.
	 */
	private int m_LCH1[] = new int[20];
	private int m_LCH2[] = new int[20];
	private int m_nLTop;
	private boolean m_bLTopIter;
	private boolean m_bTopIter;
	private int m_bIsPrev;
	private int m_bIsRawPrevN;
	private int m_bIsRawPrevA;
	private int m_bFakeResult;
	/**
	 * Last slot a consumer handled; CaptureFrameStart resets it to -10 so it cannot match m_nTop
	 * on the first frame.
	 */
	private int m_pn;
	private int m_nFrameCount;

	// Exposure and gain values read from the device
	private int m_NEH;
	private int m_NGH;
	private int m_AEH;
	private int m_AGH;
	private int m_SEH;
	private int m_SGH;
	private int m_UEH;
	private int m_UGH;
	private int m_LEH;
	private int m_LGH;
	private int m_NHEH;
	private int m_NHGH;
	private int m_LRCH1;
	private int m_LRCH2;
	private int m_LGCH1;
	private int m_LGCH2;
	/**
	 * m_EW and m_EH are read from the device in Setting and passed to setESA right after native
	 * init.
	 */
	private int m_EW;
	private int m_EH;

	// Image buffers
	private final byte[][] m_pFullBufferA = new byte[20][387081];
	/**
	 * Paired 20-slot rings. In each iteration the A slot receives the frame read after request
	 * 0xE2 and the N slot the frame read after 0xE1. Each slot is 387081 bytes = 378*1024 + 9:
	 * 368*1024 transferred bytes, padding of 220 up to 378*1024, and a marker at offset 378*1024+8
	 * that is 1 when the finger is confirmed.
	 */
	private final byte[][] m_pFullBufferN = new byte[20][387081];
	private final byte[] m_ImageBuffer = new byte[774153];
	/**
	 * Background frame from CaptureFrameStart, sized 378*1024 with no marker byte.
	 */
	private final byte[] m_ImageBufferBG = new byte[387072];
	/**
	 * m_Image, m_ImageA and m_ImageBG receive Comp output and are then read by
	 * GetPreprocessedImage.
	 */
	private final byte[] m_Image = new byte[174592];
	private final byte[] m_ImageA = new byte[174592];
	private final byte[] m_ImageBG = new byte[174592];
	private byte[] m_ImagePrev = new byte[174592];
	private byte[] m_ImageRawPrevN = new byte[387081];
	private byte[] m_ImageRawPrevA = new byte[387081];
	/**
	 * 320*480 = 153600 bytes, the preprocessed output that is copied to the caller or passed to
	 * the callback.
	 */
	private final byte[] m_ImageLast = new byte[153600];
	/**
	 * Set once a capture starts with no finger on the sensor; after that, starts with a finger
	 * present keep the stored background.
	 */
	private boolean isBackGround = false;
	/**
	 * Gates UFA_ExtractTemplate. It is set only for finger-confirmed frames and cleared by a new
	 * capture start or by UFA_ClearCaptureImageBuffer.
	 */
	private boolean isCaptured = false;

	/**
	 * Keeps the application context rather than the activity; it is later used for the permission
	 * PendingIntent and the receiver registration.
	 */
	public BioMiniAdnroid(Activity parentActivity) {
		mApplicationContext = parentActivity.getApplicationContext();
		mUsbManager = (UsbManager) mApplicationContext.getSystemService(Context.USB_SERVICE);
	}

	// Interface callback
	private IBioMiniCallback mCallbackHandler;

	private UsbBulkLoop mLoop;
	private StartCapturingLoop mStartCapturingLoop;

	// Error codes
	public final int UFA_OK = 0;
	public final int UFA_ERROR = -1;
	public final int UFA_ERR_LICENSE_NOT_MATCH = -102;
	public final int UFA_ERR_NOT_SUPPORTED = -111;
	public final int UFA_ERR_INVALID_PARAMETERS = -112;
	public final int UFA_ERR_ALREADY_INITIALIZED = -201;
	public final int UFA_ERR_NOT_INITIALIZED = -202;
	public final int UFA_ERR_NO_DEVICE = -205;
	public final int UFA_ERR_PERMISSION_DENIED = -206;
	public final int UFA_ERR_CAPTURE_RUNNING = -211;
	public final int UFA_ERR_CAPTURE_FAILED = -212;
	public final int UFA_ERR_NOT_CAPTURED = -213;
	public final int UFA_ERR_EXTRACTION_FAILED = -302;
	public final int UFA_ERR_TEMPLATE_TYPE = -411;

	// Parameters
	public final int UFA_PARAM_TIMEOUT = 201;
	public final int UFA_PARAM_SENSITIVITY = 203;
	public final int UFA_PARAM_FAST_MODE = 301;
	public final int UFA_PARAM_SECURITY_LEVEL = 302;
	public final int UFA_TEMPLATE_TYPE_SUPREMA = 2001;
	public final int UFA_TEMPLATE_TYPE_ISO19794_2 = 2002;
	public final int UFA_TEMPLATE_TYPE_ANSI378 = 2003;

	// Definitions
	public final int BIOMINI_SLIM_WIDTH = 320;
	public final int BIOMINI_SLIM_HEIGHT = 480;
	public final int MAX_TEMPLATE_SIZE = 1024;
	
	/* 
	 Functions 
	 */
	// Call before Init function
	// Returns UFA_OK, UFA_ERR_NO_DEVICE
	public int UFA_FindDevice() {
		log("init()");
				
		int err = UFA_OK;
		// init may only request permission; mDevice is then set later by the broadcast receiver,
		// so UFA_Init may still see no device until the user answers.
		init();
		// bDeviceFound is reset on both branches, so each call reports only its own enumeration.
		if (!bDeviceFound) {
			err = UFA_ERR_NO_DEVICE;
			bDeviceFound = false;
		} else {
			bDeviceFound = false;
		}
		return err;
	}
	
	// Connects to the device and initialize parameters.
	// Returns UFA_OK on success, otherwise an error code
	public int UFA_Init() {
		if (bInitialized == true) {
			log("already init");
			return UFA_ERR_ALREADY_INITIALIZED;
		}
		
		// Null when no matching device was found or permission has not been granted yet.
		if (mDevice == null) {
			log("no device");
			return UFA_ERR_NO_DEVICE;
		}

		// openDevice returns null without permission, which is reported as
		// UFA_ERR_PERMISSION_DENIED.
		conn = mUsbManager.openDevice(mDevice);
		log("1111111111111111111 " + conn);

		if (conn == null) {
			UFA_Uninit();
			return UFA_ERR_PERMISSION_DENIED;
		}

		UsbInterface usbIf;
		// Access interfaces
		if (conn.claimInterface(mDevice.getInterface(0), true)) {
			// Communicate via interface
			usbIf = mDevice.getInterface(0);
		} else {
			log("can not connect device");
			conn.close();
			return UFA_ERROR;
		}

		log("USB interface count: " + usbIf.getEndpointCount());

		// Find IN/OUT endpoint
		for (int nEndpointCount = 0; nEndpointCount < usbIf.getEndpointCount(); nEndpointCount++) {
			// Only bulk endpoints are kept, split by direction.
			if (usbIf.getEndpoint(nEndpointCount).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				log("EndPoint No : " + usbIf.getEndpoint(nEndpointCount).getEndpointNumber());
				if (usbIf.getEndpoint(nEndpointCount).getDirection() == UsbConstants.USB_DIR_IN)
					epIN = usbIf.getEndpoint(nEndpointCount);
				else
					epOUT = usbIf.getEndpoint(nEndpointCount);
			}
		}
		// Native init receives the UsbDevice; anything other than UFA_OK releases the interface
		// and closes the connection below.
		int ret = init(mDevice);
		if (ret == UFA_OK) { // Success
			// Setting must run before setESA, since it is what fills m_EW and m_EH.
			Setting();
			
			setESA(m_EW, m_EH);

			// Initialize parameters
			m_TimeOut = 10000;
			// Defaults are reset on every successful init. They are only stored in fields here:
			// neither SetParameter nor SetTemplateType is called.
			m_nSensitivity = 7;
			m_SecurityLevel = 4;
			m_FastMode = 1;
			m_TemplateType = UFA_TEMPLATE_TYPE_SUPREMA;
			bInitialized = true;

			// Two 2-byte vendor writes with request 0xd1 follow native init; their return values
			// are not checked.
			byte[] temp = { 0x04, 0x07 };
			conn.controlTransfer(UsbConstants.USB_DIR_OUT, 0xd1, 0, 0, temp, 2, 0);
			byte[] temp1 = { 0x05, 0x47 };
			conn.controlTransfer(UsbConstants.USB_DIR_OUT, 0xd1, 0, 0, temp1, 2, 0);
			
			// The serial number is read here only to be logged.
			log(UFA_GetSerialNumber());
			
			return UFA_OK;
		}
		// After a native init failure, bInitialized stays false and the conn field still refers to
		// the closed connection.
		conn.releaseInterface(usbIf);
		conn.close();
		
		return ret;
	}

	// Reads the exposure and gain settings stored on the device
	private int Setting() {
		// Reads calibration from the device. A 0xC9 write of 1 opens the sequence and 0 closes it.
		// Each read sends a 4-byte 0xD6 command and fetches the reply with 0xD7; the values start
		// at reply byte 4.
		byte[] buf = new byte[64];
		byte[] Buffer = new byte[64];

		buf[0] = 1;
		conn.controlTransfer(UsbConstants.USB_DIR_OUT, 0xC9, 0, 0, buf, 1, 0);

		buf[0] = (byte) 0xAE;
		buf[1] = 0;
		buf[2] = 0x04;
		buf[3] = 0x04;
		conn.controlTransfer(UsbConstants.USB_DIR_OUT, 0xD6, 0, 0, buf, 4, 0);
		conn.controlTransfer(UsbConstants.USB_DIR_IN, 0xD7, 0, 0, Buffer, 4, 0);

		buf[0] = (byte) 0xAE;
		buf[1] = 0;
		buf[2] = 0x30;
		buf[3] = 0x20;
		conn.controlTransfer(UsbConstants.USB_DIR_OUT, 0xD6, 0, 0, buf, 4, 0);
		conn.controlTransfer(UsbConstants.USB_DIR_IN, 0xD7, 0, 0, Buffer, 32, 0);

		// Exposures are big-endian pairs with a signed high byte, e.g. Buffer[4]=0x01 and
		// Buffer[5]=0xF4 give 256|244 = 500. Gains are single sign-extended bytes.
		m_NEH = Buffer[4] << 8 | Buffer[5] & 0xFF;
		m_NGH = Buffer[6];
		m_AEH = Buffer[8] << 8 | Buffer[9] & 0xFF;
		m_AGH = Buffer[10];
		m_SEH = Buffer[12] << 8 | Buffer[13] & 0xFF;
		m_SGH = Buffer[14];
		m_UEH = Buffer[16] << 8 | Buffer[17] & 0xFF;
		m_UGH = Buffer[18];
		m_LEH = Buffer[20] << 8 | Buffer[21] & 0xFF;
		m_LGH = Buffer[22];
		m_NHEH = Buffer[24] << 8 | Buffer[25] & 0xFF;
		m_NHGH = Buffer[26];
		log("m_NEH : " + m_NEH);
		log("m_NGH : " + m_NGH);
		log("m_AEH : " + m_AEH);
		log("m_AGH : " + m_AGH);
		log("m_SEH : " + m_SEH);
		log("m_SGH : " + m_SGH);
		log("m_UEH : " + m_UEH);
		log("m_UGH : " + m_UGH);
		log("m_LEH : " + m_LEH);
		log("m_LGH : " + m_LGH);
		log("m_NHEH : " + m_NHEH);
		log("m_NHGH : " + m_NHGH);

		buf[0] = (byte) 0xAE;
		buf[1] = 0;
		buf[2] = 0x50;
		buf[3] = 0x20;
		conn.controlTransfer(UsbConstants.USB_DIR_OUT, 0xD6, 0, 0, buf, 4, 0);
		conn.controlTransfer(UsbConstants.USB_DIR_IN, 0xD7, 0, 0, Buffer, 32, 0);

		m_LRCH1 = Buffer[4] << 8 | Buffer[5] & 0xFF;
		m_LRCH2 = Buffer[6] << 8 | Buffer[7] & 0xFF;
		m_LGCH1 = Buffer[8] << 8 | Buffer[9] << 8 | Buffer[10] << 8 | Buffer[11] & 0xFF;
		m_LGCH2 = Buffer[12] << 8 | Buffer[13] << 8 | Buffer[14] << 8 | Buffer[15] & 0xFF;
		m_EW = Buffer[16] << 8 | Buffer[17] & 0xFF;
		m_EH = Buffer[18] << 8 | Buffer[19] & 0xFF;
		log("m_LRCH1 : " + m_LRCH1);
		log("m_LRCH2 : " + m_LRCH2);
		log("m_LGCH1 : " + m_LGCH1);
		log("m_LGCH2 : " + m_LGCH2);
		log("m_EW : " + m_EW);
		log("m_EH : " + m_EH);

		buf[0] = 0;
		conn.controlTransfer(UsbConstants.USB_DIR_OUT, 0xC9, 0, 0, buf, 1, 0);
		// Always returns 1; UFA_Init ignores the result.
		return 1;
	}

	public int UFA_Uninit() {
		log("Uninit()");
		if (bInitialized == false)
			return UFA_ERR_NOT_INITIALIZED;

		// The abort flag makes a running StartCapturingLoop exit and call CaptureFrameStop, which
		// clears bUSBisdominated and ends the spin-wait below. UFA_CaptureSingle does not read the
		// flag, so the wait lasts until it finishes on its own.
		UFA_AbortCapturing();

        //! Wait finish callback
        while (bUSBisdominated);

        //! Reset SDK
        bInitialized = false;
		// Native state is released after bInitialized is cleared and before the connection is
		// closed.
		uninit();
		// With mDevice cleared, UFA_FindDevice must run again before the next UFA_Init.
		mDevice = null;

		//! Close USB connection
        conn.close();

		return UFA_OK;
	}

	//! Registers the capture callback
	public int UFA_SetCallback(IBioMiniCallback callbackHandler) {
		int nRet = UFA_OK;
		if (!bInitialized)
			return UFA_ERR_NOT_INITIALIZED;
		
		// The callback cannot be replaced while a capture holds the device, because
		// StartCapturingLoop calls it for every frame.
		if (bUSBisdominated) {
            log("handle busy");
			return UFA_ERR_CAPTURE_RUNNING;
		}

		// StartCapturingLoop calls this handler without a null check, so it must be set before
		// UFA_StartCapturing.
		mCallbackHandler = callbackHandler;

		return nRet;
	}

	//! Set final template type for Extraction.
	public int UFA_SetTemplateType(int nTemplateType) {
		if (!bInitialized)
			return UFA_ERR_NOT_INITIALIZED;

		// The value is not range-checked; it is stored and forwarded to the native side as given.
		m_TemplateType = nTemplateType;
		SetTemplateType(nTemplateType);
		return UFA_OK;
	}

	//! Gets the current template type.
	public int UFA_GetTemplateType(int[] nTemplateType) {
		if (!bInitialized)
			return UFA_ERR_NOT_INITIALIZED;

		// The result goes into element 0 of the caller's array, which needs at least one element.
		nTemplateType[0] = m_TemplateType;
		return UFA_OK;
	}

	/**
	 * Values are clamped rather than rejected: timeout below 0 becomes 0 (no limit), sensitivity 9
	 * becomes 7, fast mode -3 becomes 0 and 5 becomes 1, security 0 becomes 1. Only fast mode and
	 * security level reach the native side, and their return value becomes the result; timeout and
	 * sensitivity live only in Java fields.
	 */
	public int UFA_SetParameter(int nParam, int nValue) {
		if (!bInitialized)
			return UFA_ERR_NOT_INITIALIZED;

		if (bUSBisdominated)
			return UFA_ERR_CAPTURE_RUNNING;

		int nRet = UFA_OK;
		switch (nParam) {
		case UFA_PARAM_TIMEOUT:
			if (nValue < 0) nValue = 0;
			m_TimeOut = nValue;
			break;
		case UFA_PARAM_SENSITIVITY:
			if (nValue < 0) nValue = 0;
			if (nValue > 7) nValue = 7;
			m_nSensitivity = nValue;
			break;
		case UFA_PARAM_FAST_MODE:
			if (nValue < 1) nValue = 0;
			else nValue = 1;
			
			m_FastMode = nValue;
			nRet = SetParameter(nParam, nValue);
			break;

		case UFA_PARAM_SECURITY_LEVEL:
			if (nValue < 1) nValue = 1;
			if (nValue > 7) nValue = 7;
			
			m_SecurityLevel = nValue;
			nRet = SetParameter(nParam, nValue);
			break;
		default:
			nRet = UFA_ERROR;
		}
		return nRet;
	}

	public int UFA_GetParameter(int nParam, int[] nValue) {
		if (!bInitialized)
			return UFA_ERR_NOT_INITIALIZED;

		int nRet = UFA_OK;
		switch (nParam) {
		case UFA_PARAM_TIMEOUT:
			// The timeout is stored as a long and narrowed to int on the way out.
			nValue[0] = (int) m_TimeOut;
			break;
		case UFA_PARAM_SENSITIVITY:
			nValue[0] = m_nSensitivity;
			break;
		case UFA_PARAM_FAST_MODE:
			nValue[0] = m_FastMode;
			break;

		case UFA_PARAM_SECURITY_LEVEL:
			nValue[0] = m_SecurityLevel;
			break;

		default:
			nRet = UFA_ERROR;
		}
		return nRet;
	}
	
	/**
	 * Has no init check but uses conn, so a connection must be open. It reads 32 bytes with
	 * request 0xdb and returns null unless exactly 32 arrive.
	 */
	public String UFA_GetSerialNumber()
	{
		// read serial
		byte[] cdata = new byte[34];
        int ret = conn.controlTransfer(UsbConstants.USB_DIR_IN, 0xdb,
                0, 0, cdata, 32, 0);
        // The string is built with the platform default charset before the length check.
        String serial = new String(cdata, 0, 32);
        log(ret + " serial: " + serial);
        
        if (ret != 32) {    // get error
        	return null;
        }        
        return serial;
	}
	
	/**
	 * Scales each exposure to 80% with integer division, e.g. 500→400 and 123→98, and leaves the
	 * gains unchanged. It then packs 15 bytes as exposure high, exposure low and gain for N, A, U,
	 * L and S in that order. Returns the controlTransfer result, -1 on failure.
	 */
	private int SetIntegrationTime(int NEH, int NGH, int AEH, int AGH, int UEH, int UGH, int LEH, int LGH, int SEH, int SGH)
	{
		byte Buffer[] = new byte[64];
		NEH = (NEH * 8) / 10;
		AEH = (AEH * 8) / 10;
		SEH = (SEH * 8) / 10;
		UEH = (UEH * 8) / 10;
		LEH = (LEH * 8) / 10;
		
		Buffer[0] = (byte)(NEH >> 8 & 0xFF);
		Buffer[1] = (byte)(NEH & 0xFF);
		Buffer[2] = (byte)(NGH & 0xFF);
		
		Buffer[3] = (byte)(AEH >> 8 & 0xFF);
		log("Buffer[3] : "+Buffer[3]);
		Buffer[4] = (byte)(AEH & 0xFF);
		log("Buffer[4] : "+Buffer[4]);
		Buffer[5] = (byte)(AGH & 0xFF);
		log("Buffer[5] : "+Buffer[5]);
		Buffer[6] = (byte)(UEH >> 8 & 0xFF);
		Buffer[7] = (byte)(UEH & 0xFF);
		Buffer[8] = (byte)(UGH & 0xFF);
		Buffer[9] = (byte)(LEH >> 8 & 0xFF);
		Buffer[10] = (byte)(LEH & 0xFF);
		Buffer[11] = (byte)(LGH & 0xFF);
		Buffer[12] = (byte)(SEH >> 8 & 0xFF);
		Buffer[13] = (byte)(SEH & 0xFF);
		Buffer[14] = (byte)(SGH & 0xFF);
		int ret = conn.controlTransfer(UsbConstants.USB_DIR_OUT, 0xC0, 0, 0, Buffer, 15, 0);
		return ret;
	}

	// Clears the captured image.
	public int UFA_ClearCaptureImageBuffer() {
		int nRet = UFA_OK;
		if (!bInitialized) {
			log("no init");
			return UFA_ERR_NOT_INITIALIZED;
		}

		// The output image is filled with 255 rather than 0.
		Arrays.fill(m_ImageLast, 0, BIOMINI_SLIM_WIDTH * BIOMINI_SLIM_HEIGHT, (byte) 255);
		// With isCaptured false, UFA_ExtractTemplate returns UFA_ERR_NOT_CAPTURED until the next
		// confirmed frame.
		isCaptured = false;

		return nRet;
	}

	public int UFA_AbortCapturing() {
		int nRet = UFA_OK;
		if (!bInitialized) {
			log("no init");
			return UFA_ERR_NOT_INITIALIZED;
		}
		// Only sets the flag and returns; it does not wait for the capture thread to stop.
		bAbortCapturing = true;
		return nRet;
	}
	
	/**
	 * Returns 0 (UFA_OK) on failure and 1 on success, unlike the public codes; callers treat
	 * UFA_OK as failure. bUSBisdominated is set first and is left true on failure, so callers must
	 * call CaptureFrameStop on that path.
	 */
	private int CaptureFrameStart() {
		log("CaptureFrameStart()");

        //! Block function
        bUSBisdominated = true;
        bAbortCapturing = false;

		isCaptured = false;
		// Uses the NH exposure and gain pair as the normal exposure; the frame count and ring
		// state are reset only if this write succeeds.
		int ret = SetIntegrationTime(m_NHEH, m_NHGH, m_AEH, m_AGH, m_UEH, m_UGH, m_LEH, m_LGH, m_SEH, m_SGH);
		if (ret == -1) {
			return UFA_OK;
		}
		m_bIsPrev = FALSE;
		m_bIsRawPrevN = FALSE;
		m_bIsRawPrevA = FALSE;
		m_bFakeResult = FALSE;

		// Empty ring: no slot published yet, and m_pn cannot match any slot.
		m_nTop = -1;
		m_pn = -10;
		m_bTopIter = false;
		m_nLTop = 0;
		m_bLTopIter = false;

		m_nFrameCount = 0;

		// Threshold indexed by m_nSensitivity, e.g. 0 gives 200 and 7 gives 60; it is passed to
		// DetectFingerprintArea.
		int[] sensitivity = { 200, 180, 160, 140, 120, 100, 80, 60 };

		try {
			Thread.sleep(70);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		// Start usb request
		m_Start = System.currentTimeMillis();

		// LED turn on
		byte dWordBuf[] = new byte[4];
		// Writes 0x04 with request 0xC2 (LED on); CaptureFrameStop writes 0 with the same request.
		dWordBuf[0] = 0x04;
		ret = conn.controlTransfer(UsbConstants.USB_DIR_OUT, 0xC2, 0, 0, dWordBuf, 1,
				0);
		if (ret == -1) {
			return UFA_OK;
		}

        boolean reqres = false;
		// 23 requests of 16 KiB make 368 KiB, exactly the span the copy loop below moves into the
		// frame buffer.
		UsbRequest[] reqarr = new UsbRequest[23];
		ByteBuffer[] bufferarr = new ByteBuffer[23];

		for (int i = 0; i < 23; i++) {
			bufferarr[i] = ByteBuffer.allocate(16 * 1024);
			reqarr[i] = new UsbRequest();
			// reqres keeps only the result of the last initialize call.
			reqres = reqarr[i].initialize(conn, epIN);
		}

		log("req init res: " + reqres);
		log("Send Start bulk trasfer");
		byte[] cdata = new byte[64];
		ret =
				conn.controlTransfer(UsbConstants.USB_DIR_IN, 0xe1, 0, 0, cdata,
						6, 0);
		log("Start bulk trasfer res: " + ret 
				+ "value: " + cdata[0] + " " + cdata[1] 
				+ " " + cdata[2] + " " + cdata[3] 
				+ " " + cdata[4] + " " + cdata[5]);
		
		if (ret == -1) {
			// On failure the requests are closed before returning, so none are left open.
			for (int i = 0; i < 23; i++) {
				reqarr[i].close();
			}
			return UFA_OK;
		}
		for (int i = 0; i < 23; i++) {
    		reqres = reqarr[i].queue(bufferarr[i], 16 * 1024);
		}

		// One requestWait per queued request; which request completes is not checked, and each
		// buffer is read by its index afterwards.
		for (int i = 0; i < 23; i++) {
			conn.requestWait();
		}

		// i runs 0, 16384, …, 360448, so i/16384 selects buffers 0..22 in order.
		for (int i = 0; i < 1024 * 368; i += 16 * 1024) {
			byte[] temp = bufferarr[i / (16 * 1024)].array();
			System.arraycopy(temp, 0, m_ImageBufferBG, i, 16 * 1024);
		}
		// Pads the 368 KiB frame out to 378 KiB with 220, matching the frame-slot layout.
		Arrays.fill(m_ImageBufferBG, 1024 * 368, 1024 * 378, (byte) 220);

		for (int i = 0; i < 23; i++) {
			reqarr[i].close();
		}

		log("bulk transfer end");
		// The same buffer is passed as both inputs, with region parameters 32, 64, 896, 432 and
		// the sensitivity threshold.
		int bFingerOn = DetectFingerprintArea(m_ImageBufferBG, m_ImageBufferBG, 32, 64, 896, 432, sensitivity[m_nSensitivity]);
		log("DetectFingerprintArea");
		
		// Finger present and no background yet: BKCompensateSelf2D derives a background from this
		// frame, which Comp then converts into m_ImageBG. Finger present with a background stored:
		// m_ImageBG is kept. No finger: this frame becomes the background and isBackGround is set.
		if (bFingerOn == TRUE && !isBackGround) {
			byte[] tmpBuffer = new byte[1024 * 378];
			byte[] tmpBuffer2 = Arrays.copyOf(m_ImageBufferBG, 1024 * 378);
			log("Make psudo");
			BKCompensateSelf2D(tmpBuffer2, m_ImageBufferBG, tmpBuffer);
			Comp(m_ImageBufferBG, m_ImageBG);			
		} else if (bFingerOn == TRUE && isBackGround){
			// Background already captured
		} else {
			log("Get Background");
			isBackGround = true;
			Comp(m_ImageBufferBG, m_ImageBG);
			log("c");
		}		

		// Returns 1 to signal success to the two capture entry points.
		return UFA_OK + 1;
	}

	/**
	 * Returns right after starting a producer thread (UsbBulkLoop) and a consumer thread
	 * (StartCapturingLoop). Frames arrive through the callback, and the consumer thread runs
	 * CaptureFrameStop when it ends.
	 */
	public int UFA_StartCapturing() {
		log("startcapturing()");

		int nRet = UFA_OK;
		if (!bInitialized) {
			log("no init");
			return UFA_ERR_NOT_INITIALIZED;
		}

		if (bUSBisdominated) {
			log("handle busy");
			return UFA_ERR_CAPTURE_RUNNING;
		} else {
			int res = CaptureFrameStart();
			if (res == UFA_OK)
			{
				// Turns the LED off and clears bUSBisdominated, which the failed start left set.
				CaptureFrameStop();
				return UFA_ERR_CAPTURE_FAILED;
			}
		}
		// Create a thread to capture
		m_nCaptureMode = 2;
		// Must be true before either thread starts, because both loops test it first and would
		// otherwise exit at once.
		bThreadFlag = true;
		mLoop = new UsbBulkLoop();
		mUsbThread = new Thread(mLoop);
		mUsbThread.start();
		
		mStartCapturingLoop = new StartCapturingLoop();
		mStartCapturingThread = new Thread(mStartCapturingLoop);
		mStartCapturingThread.start();
		return nRet;
	}

	/**
	 * Blocks the caller while the bulk thread runs and consumes its frames on the calling thread.
	 * pImage must hold at least 153600 bytes.
	 */
	public int UFA_CaptureSingle(byte[] pImage) {
		log("capturesingle()");

		int nRet = UFA_OK;
		if (!bInitialized) {
			log("no init");
			return UFA_ERR_NOT_INITIALIZED;
		}

		if (bUSBisdominated) {
			log("handle busy");
			return UFA_ERR_CAPTURE_RUNNING;
		} else {
			int res = CaptureFrameStart();
			if (res == UFA_OK)
			{
				CaptureFrameStop();
				return UFA_ERR_CAPTURE_FAILED;
			}
		}


		// Create a thread to capture
		m_nCaptureMode = 1;
		bThreadFlag = true;

		mLoop = new UsbBulkLoop();
		mUsbThread = new Thread(mLoop);
		mUsbThread.start();
		int bFingerOn = 0;
		int bcheckCorr = 0;
		while (bThreadFlag) {
			// Nothing is read until the bulk loop publishes its first slot.
			if (m_nTop > -1) {
				// Spins until a new slot appears or the bulk loop ends.
				while (m_pn == m_nTop && bThreadFlag)
					;
				m_pn = m_nTop;

				Comp(m_pFullBufferN[m_nTop], m_Image);
				Comp(m_pFullBufferA[m_nTop], m_ImageA);
				// The marker byte is set by the bulk loop once enough consecutive frames show a
				// finger.
				bFingerOn = m_pFullBufferN[m_nTop][1024 * 378 + 8];
				// bcheckCorr stays 0 here, so a confirmed frame always takes the first branch;
				// unconfirmed frames are not preprocessed.
				if (bFingerOn == TRUE && bcheckCorr == 0) {
					log("GetPreprocessedImage");
					GetPreprocessedImage(m_ImageBG, m_Image, m_ImageA, m_ImageLast, 496, 352, 1.0f, 0.4f, 0.03f, 1, 0, 176, 64);
				} else if(bFingerOn == TRUE){
					log("GetPreprocessedImage");
					GetPreprocessedImage(m_ImageBG, m_Image, m_Image, m_ImageLast, 496, 352, 1.0f, 0.4f, 0.03f, 1, 0, 176, 64);						
				} else {
					log("GetPreprocessedImage");
				}
                log("Check!!!!!!!!!!!!!!!!!!!!!!!!");
				// In mode 1 the bulk loop also stops after publishing the confirmed slot, so this
				// break and the producer's exit match.
				if (bFingerOn == TRUE) {
                    log("f on!!!!!!!!!!!!!!!!!!!!!!!!");
					isCaptured = true;
					break;
				}
				// m_Start is set in CaptureFrameStart, so the timeout includes start-up time; it
				// is checked only when a new slot is handled.
				if (m_TimeOut != 0)
					if (System.currentTimeMillis() - m_Start > m_TimeOut)
						break;
			}
		}

		// Clearing the flag stops the producer, and join waits for its last transfers before the
		// LED is turned off.
		bThreadFlag = false;
        try {
        	if (mUsbThread != null)
	        	mUsbThread.join();
		} catch (InterruptedException e) {
			logError(e);
		}
        mLoop = null;
        mUsbThread = null;
        
        CaptureFrameStop();
        log("capture function end");
        // The image is copied out only for a finger-confirmed frame; otherwise pImage is left
        // untouched.
        if (isCaptured) {
			System.arraycopy(m_ImageLast, 0, pImage, 0, BIOMINI_SLIM_WIDTH * BIOMINI_SLIM_HEIGHT);
            log("captured!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			return UFA_OK;
		}

        log("captured failed!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		return UFA_ERR_CAPTURE_FAILED;
	}
	
	/**
	 * Runs on the caller's thread for single or failed captures, and on the consumer thread for
	 * continuous capture. Callers clear bThreadFlag first so the join returns. The join lets the
	 * bulk loop finish its transfers before the LED-off request is sent.
	 */
	private void CaptureFrameStop() {
		log("CaptureFrameStop()");
        mStartCapturingLoop = null;
        mStartCapturingThread = null;
        try {
        	if (mUsbThread != null)
	        	mUsbThread.join();
		} catch (InterruptedException e) {
			logError(e);
		}
        mLoop = null;
        mUsbThread = null;

		// LED turn off
		byte dWordBuf[] = new byte[4];
		log("LED off");
		// Writes one zero byte to request 0xC2 (LED off), matching the 0x04 written at start; then
		// bUSBisdominated is released.
		conn.controlTransfer(UsbConstants.USB_DIR_OUT, 0xC2, 0, 0, dWordBuf, 1, 0);

		//! Unblock funciton
        bUSBisdominated = false;
	}

	public int UFA_ExtractTemplate(byte[] pTemplate, int[] nTemplateSize, int[] nQuality, int nBufferSize) {
		if (!bInitialized)
			return UFA_ERR_NOT_INITIALIZED;
		// isCaptured must come from a finger-confirmed frame; in continuous mode it reflects the
		// last frame delivered.
		if (isCaptured == false)
			return UFA_ERR_NOT_CAPTURED;

		// 256 bytes is the smallest template buffer accepted. On success only
		// nInnerTemplateSize[0] bytes are copied into pTemplate.
		if (nBufferSize < 256) {
			// Buffers under 256 bytes are rejected before native extraction is attempted.
			return UFA_ERR_INVALID_PARAMETERS;
		}

		// Native Extract writes into an inner buffer of the caller's stated size. The copy below
		// moves only the reported size, so pTemplate must be at least that long.
		byte[] pInnerTemplate = new byte[nBufferSize];

		int[] nInnerTemplateSize = new int[4];
		int[] nInnerQuality = new int[4];

		int nRet = Extract(pInnerTemplate, nInnerTemplateSize, nBufferSize, nInnerQuality);

		if (nRet == UFA_OK) {
			// Finish success
			log("ok: " + nInnerTemplateSize[0]);
			System.arraycopy(pInnerTemplate, 0, pTemplate, 0, nInnerTemplateSize[0]);
			nTemplateSize[0] = nInnerTemplateSize[0];
			nQuality[0] = nInnerQuality[0];
			nRet = UFA_OK;
		} else {
			log("extraction fail");
		}
		// On failure the native code is returned unchanged and the output arrays are left
		// untouched.
		return nRet;
	}

	public int UFA_Verify(byte[] pTemplate1, int nTemplate1Size, byte[] pTemplate2, int nTemplate2Size, int[] nResult) {
		if (!bInitialized)
			return UFA_ERR_NOT_INITIALIZED;

		int[] nInnerVerifyResult = new int[4];
		// Template lengths are not checked here; they go to the native side as given.
		int nInnerResult = Verify(pTemplate1, nTemplate1Size, pTemplate2, nTemplate2Size, nInnerVerifyResult);

		// The score is copied even when verification fails, in which case it may be the array's
		// initial 0.
		nResult[0] = nInnerVerifyResult[0];
		return nInnerResult;
	}

	public String UFA_GetErrorString(int code) {
		String sErrMsg;
		switch (code) {
		case UFA_OK:
			sErrMsg = "OK";
			break;
		case UFA_ERROR:
			sErrMsg = "ERROR";
			break;
		case UFA_ERR_LICENSE_NOT_MATCH:
			sErrMsg = "License Error";
			break;

		case UFA_ERR_NOT_SUPPORTED:
			sErrMsg = "Not supported operation";
			break;
		case UFA_ERR_INVALID_PARAMETERS:
			sErrMsg = "Invalid Parameter";
			break;
		case UFA_ERR_ALREADY_INITIALIZED:
			sErrMsg = "SDK is already initialized";
			break;
		case UFA_ERR_NOT_INITIALIZED:
			sErrMsg = "SDK is not initialized";
			break;
		case UFA_ERR_NO_DEVICE:
			sErrMsg = "No device. connecting a device, try Find Device first";
			break;
		case UFA_ERR_PERMISSION_DENIED:
			sErrMsg = "The USB permission is canceled. After re-plug the device and try Uninit > Find device > Init";
			break;
		case UFA_ERR_CAPTURE_RUNNING:
			sErrMsg = "Capture is running";
			break;
		case UFA_ERR_CAPTURE_FAILED:
			sErrMsg = "Capture failed";
			break;
		case UFA_ERR_NOT_CAPTURED:
			sErrMsg = "There is no properly captured image";
			break;
			
		case UFA_ERR_EXTRACTION_FAILED:
			sErrMsg = "Extraction failed";
			break;			
		case UFA_ERR_TEMPLATE_TYPE:
			sErrMsg = "Template type error";
			break;
			
		default:
			// Any code not listed, including positive values, maps to this text.
			sErrMsg = "Code Error";
		}

		return sErrMsg;
	}

	/* 
	 Private functions and callbacks
	*/

	// Notified when USB permission is missing for a device
	private interface IPermissionListener {
		/**
		 * Used in two ways: init's listener requests permission, and the receiver's listener only
		 * logs a refusal.
		 */
		void onPermissionDenied(UsbDevice d);
	}

	/**
	 * Registered in init only when permission is missing; it unregisters itself on the first
	 * broadcast it receives.
	 */
	private BroadcastReceiver mPermissionReceiver = new PermissionReceiver(new IPermissionListener() {
		@Override
		public void onPermissionDenied(UsbDevice d) {
			log("Permission denied on " + d.getDeviceId());
		}
	});

	private class PermissionReceiver extends BroadcastReceiver {
		private final IPermissionListener mPermissionListener;

		public PermissionReceiver(IPermissionListener permissionListener) {
			mPermissionListener = permissionListener;
		}

		public void onReceive(Context context, Intent intent) {
			log("onReceive");
			// Unregisters before handling the intent, so each registration handles a single result
			// and the next UFA_FindDevice registers it again.
			mApplicationContext.unregisterReceiver(this);
			if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
				if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					mPermissionListener.onPermissionDenied(intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE));
				} else {
					log("Permission granted");

					UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (dev != null) {
						// Only the same vendor/product pair is accepted. mDevice is set
						// asynchronously here, so UFA_Init can succeed after the grant without
						// another enumeration.
						if (dev.getVendorId() == 0x16D1 && dev.getProductId() == 0x0407) {
							log("startHandler_onReceive");

							mDevice = dev;
						}
					} else {
						logError("device not present!");
					}
				}
			}
		}
	}

	/**
	 * Stops at the first matching device whether or not permission is held; mDevice is set only if
	 * permission is already held.
	 */
	private void enumerate(IPermissionListener listener) {
		log("enumerating");
		HashMap<String, UsbDevice> devlist = mUsbManager.getDeviceList();
		Iterator<UsbDevice> deviter = devlist.values().iterator();
		while (deviter.hasNext()) {
			UsbDevice d = deviter.next();
			log("Found device: " + String.format("%04X:%04X", d.getVendorId(), d.getProductId()));
			if (d.getVendorId() == 0x16D1 && d.getProductId() == 0x0407) {
				// Match on vendor and product id
				bDeviceFound = true;
				log("Device under: " + d.getDeviceName());
				if (!mUsbManager.hasPermission(d)) {
					log("onPermissionDenied called");
					listener.onPermissionDenied(d);
					break;
				} else {
					log("startHandler_enumerate");
					mDevice = d;
					break;
				}
			}
		}
		if (bDeviceFound == false) {
			log("no device found");
		}
	}

	private void init() {
		enumerate(new IPermissionListener() {
			@Override
			public void onPermissionDenied(UsbDevice d) {
				PendingIntent pi = PendingIntent.getBroadcast(mApplicationContext, 0,
						new Intent(ACTION_USB_PERMISSION), 0);
				// The receiver is registered before permission is requested, so the result
				// broadcast has a receiver.
				mApplicationContext.registerReceiver(mPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
				mUsbManager.requestPermission(d, pi);
			}
		});
	}

	/**
	 * Producer thread that fills slot (m_nTop+1)%20 on each iteration. It reads the A frame after
	 * 0xE2, chooses the next additional exposure and writes the integration times, then reads the
	 * N frame after 0xE1. It runs finger detection on both frames and publishes the slot by
	 * advancing m_nTop only after both frames and the marker are written.
	 */
	private class UsbBulkLoop implements Runnable {
		public void run() {
			int nRet;
			boolean bFingerOn = false;

			UsbEndpoint epIN = null;
			UsbInterface usbIf = mDevice.getInterface(0);
			int nRequest = 23;
			ByteBuffer[] bufferarr = new ByteBuffer[nRequest];
			UsbRequest[] reqarr = new UsbRequest[nRequest];
			
			int nFingerCount = 0;
			int nFingerTrigger = 0;
			
			// Additional exposure from the previous iteration, passed to GetOptimalExposureValue.
			int prev_exp = m_NHEH;

			log("USB interface count: " + usbIf.getEndpointCount());

			// Find IN endpoint
			for (int nEndpointCount = 0; nEndpointCount < usbIf.getEndpointCount(); nEndpointCount++) {
				if (usbIf.getEndpoint(nEndpointCount).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					log("EndPoint No : " + usbIf.getEndpoint(nEndpointCount).getEndpointNumber());
					if (usbIf.getEndpoint(nEndpointCount).getDirection() == UsbConstants.USB_DIR_IN)
						epIN = usbIf.getEndpoint(nEndpointCount);
				}
			}

			// Consecutive finger frames needed: the slot is marked when nFingerCount exceeds the
			// table value + 2. At sensitivity 7 that takes 4 frames in a row, at sensitivity 0 it
			// takes 7.
			int[] nMaxFingerCount = { 4, 3, 3, 2, 2, 2, 1, 1 };
			int[] sensitivity = { 200, 180, 160, 140, 120, 100, 80, 60 };

			while (bThreadFlag) {
				// New request objects each iteration, because they were all closed at the end of
				// the previous one.
				for (int i = 0; i < nRequest; i++) {
					bufferarr[i] = ByteBuffer.allocate(16 * 1024);
					reqarr[i] = new UsbRequest();
					reqarr[i].initialize(conn, epIN);
				}

				byte[] cdata = new byte[64];
				nRet = conn.controlTransfer(UsbConstants.USB_DIR_IN, 0xe2, 0, 0, cdata,
						6, 0);
				if (nRet == -1) {
					for (int i = 0; i < nRequest; i++) {
						reqarr[i].close();
					}
					break;
				}

				for (int i = 0; i < nRequest; i++) {
					reqarr[i].queue(bufferarr[i], 16 * 1024);
				}

				for (int i = 0; i < nRequest; i++) {
					conn.requestWait();
				}
				for (int i = 0; i < nRequest; i++) {
					reqarr[i].close();
				}

				for (int i = 0; i < 1024 * 368; i += 16 * 1024) {
					byte[] temp = bufferarr[i / (16 * 1024)].array();
					System.arraycopy(temp, 0, m_pFullBufferA[(m_nTop + 1) % 20], i, 16 * 1024);
				}
				Arrays.fill(m_pFullBufferA[(m_nTop + 1) % 20], 1024 * 368, 1024 * 378, (byte) 220);

				// A copy of the newest A frame is kept in m_ImageRawPrevA.
				System.arraycopy(m_pFullBufferA[(m_nTop + 1) % 20], 0, m_ImageRawPrevA, 0, 387081);

				// Little-endian pairs from bytes 2..5 of the 0xE2 reply; m_nLTop wraps after five
				// entries.
				m_LCH1[m_nLTop] = cdata[3] << 8 | (cdata[2] & 0xFF);
				m_LCH2[m_nLTop] = cdata[5] << 8 | (cdata[4] & 0xFF);
				m_nLTop++;

				if (m_nLTop == 5) {
					m_bLTopIter = true;
					m_nLTop = 0;
				}
				// Needs two earlier slots (or a wrapped ring) and at least 2 consecutive finger
				// frames. The native side then picks the next additional exposure from this A
				// frame and the previous N and A slots.
				if ((m_nTop >= 1 || m_bTopIter) && nFingerCount > 1) {
					int nexp = GetOptimalExposureValue(m_pFullBufferA[(m_nTop + 1) % 20], m_pFullBufferN[(m_nTop) % 20], m_pFullBufferA[(m_nTop) % 20], m_NHEH, m_AEH, prev_exp, 896, 432, nFingerCount);
					prev_exp = m_AEH;
					m_AEH = nexp;
				} else {
					m_pFullBufferA[(m_nTop + 1) % 20][1024 * 378 + 8] = 0;
					m_pFullBufferN[(m_nTop + 1) % 20][1024 * 378 + 8] = 0;
				}
				// While the count is still at or below the limit, this overrides the native value
				// and alternates by slot parity. For example, with m_NHEH = 300, even slots give
				// (6000+50)/100 = 60 (at least 25) and odd slots give (54000+50)/100 = 540 (at
				// most 999). At m_nTop = -1, -1 % 2 is -1, so the long branch is used.
				if (nFingerCount <= nMaxFingerCount[m_nSensitivity]) {
					// Alternate between a short and a long additional exposure
                    if (m_nTop % 2 == 0){
                    	prev_exp = m_AEH;
                    	m_AEH = Math.max(25, ((m_NHEH * 20) + 50) / 100);
					} else{
                    	prev_exp = m_AEH;
                    	m_AEH = Math.min(999, ((m_NHEH * 180) + 50) / 100);
					}
				}

				// The new exposure takes effect before the N frame is read, after the 80% scaling
				// in SetIntegrationTime.
				nRet = SetIntegrationTime(m_NHEH, m_NHGH, m_AEH, m_AGH, m_UEH, m_UGH, m_LEH, m_LGH, m_SEH, m_SGH);
				log("m_NHEH: " + m_NHEH + " m_AEH: " + m_AEH);
				if (nRet == -1) {
					break;
				}

				// The same UsbRequest objects, closed after the A read, are initialized again for
				// the N read.
				for (int i = 0; i < nRequest; i++) {
					reqarr[i].initialize(conn, epIN);
				}

				nRet = conn.controlTransfer(UsbConstants.USB_DIR_IN, 0xe1, 0, 0,
						cdata, 6, 0);
				if (nRet == -1) {
					for (int i = 0; i < nRequest; i++) {
						reqarr[i].close();
					}
					break;
				}
				for (int i = 0; i < nRequest; i++) {
					reqarr[i].queue(bufferarr[i], 16 * 1024);
				}

				for (int i = 0; i < nRequest; i++) {
					conn.requestWait();
				}
				log("time");
				for (int i = 0; i < 1024 * 368; i += 16 * 1024) {
					byte[] temp = bufferarr[i / (16 * 1024)].array();
					System.arraycopy(temp, 0, m_pFullBufferN[(m_nTop + 1) % 20], i, 16 * 1024);
				}
				log("time");
				Arrays.fill(m_pFullBufferN[(m_nTop + 1) % 20], 1024 * 368, 1024 * 378, (byte) 220);
				for (int i = 0; i < nRequest; i++) {
					reqarr[i].close();
				}
				System.arraycopy(m_pFullBufferN[(m_nTop + 1) % 20], 0, m_ImageRawPrevN, 0, 387081);

				// Detection starts only when writing the third slot or later, or after the ring
				// has wrapped; until then bFingerOn stays false and the count stays 0.
				if (m_nTop >= 2 || m_bTopIter) {
					int r = DetectFingerprintArea(m_pFullBufferN[(m_nTop + 1) % 20], m_pFullBufferN[(m_nTop + 1) % 20], 32, 64, 896, 432, sensitivity[m_nSensitivity]);
					int r2 = DetectFingerprintArea(m_pFullBufferA[(m_nTop + 1) % 20], m_pFullBufferA[(m_nTop + 1) % 20], 32, 64, 896, 432, sensitivity[m_nSensitivity]);
					// A finger counts only if both the N and A frames show one.
					bFingerOn = (r > 0 && r2 > 0);
				}

				if (bFingerOn) {
					nFingerCount++;
				} else {
					nFingerCount = 0;
				}
				log("nFingerCount(" + nFingerCount + ")");

				if (nFingerCount > nMaxFingerCount[m_nSensitivity] + 2) {
					m_pFullBufferN[(m_nTop + 1) % 20][1024 * 378 + 8] = 1;
					m_pFullBufferA[(m_nTop + 1) % 20][1024 * 378 + 8] = 1;
					if (m_nCaptureMode == 1) {
						//Stop LED
						cdata = new byte[1];
						cdata[0] = 0x00;
						conn.controlTransfer(UsbConstants.USB_DIR_OUT, 0xC2, 0, 0,
								cdata, 1, 0);
						// In single mode m_nTop is advanced here, before the break, because the
						// advance at the bottom of the loop is skipped.
						m_nTop = (m_nTop + 1) % 20;
						break;
					}
				} else {
					m_pFullBufferN[(m_nTop + 1) % 20][1024 * 378 + 8] = 0;
					m_pFullBufferA[(m_nTop + 1) % 20][1024 * 378 + 8] = 0;
				}
				// Once slot 19 has been written, the ring has wrapped and older slots hold valid
				// frames.
				if (m_nTop == 19) {
					m_bTopIter = true;
				}
				m_nTop = (m_nTop + 1) % 20;
			}
			// Clearing the flag on any exit, including a failed transfer, also ends the consumer
			// loop.
			bThreadFlag = false;
			log("bulk thread end");
		}
	}
	
	/**
	 * Consumer thread for continuous capture. It preprocesses every new slot into m_ImageLast and
	 * passes it to the callback at 320x480 with the value 500, setting isCaptured from the slot's
	 * marker. It ends on abort, timeout or producer exit, and then runs CaptureFrameStop on its
	 * own thread.
	 */
	private class StartCapturingLoop implements Runnable {
		public void run() {
			int bFingerOn = 0;
			int bcheckCorr = 0;
			while (bThreadFlag) {
				// Frames are shown only after the bulk loop publishes the first slot. Abort is
				// checked once per new frame, after the wait for m_nTop to change or for the bulk loop to end.
				if(m_nTop > -1){
					while (m_pn == m_nTop && bThreadFlag);
					
					// abort, or the bulk loop ended with no new frame
					if (bAbortCapturing || m_pn == m_nTop)
						break;
										
					// The slot is recorded as handled before processing, so the wait above blocks
					// until the producer publishes another one.
					m_pn = m_nTop;
			
					Comp(m_pFullBufferN[m_nTop], m_Image);
					Comp(m_pFullBufferA[m_nTop], m_ImageA);
					bFingerOn = m_pFullBufferN[m_nTop][1024 * 378 + 8];
					if (bFingerOn == TRUE && bcheckCorr == 0) {
						log("GetPreprocessedImage");
						GetPreprocessedImage(m_ImageBG, m_Image, m_ImageA, m_ImageLast, 496, 352, 1.0f, 0.4f, 0.03f, 1, 0, 176, 64);
					} else if(bFingerOn == TRUE){
						log("GetPreprocessedImage");
						GetPreprocessedImage(m_ImageBG, m_Image, m_Image, m_ImageLast, 496, 352, 1.0f, 0.4f, 0.03f, 1, 0, 176, 64);						
					} else {
						log("GetPreprocessedImage");
						// Frames without a finger are still preprocessed, with zero weights and
						// FFT power 0, so the callback always gets an image.
						GetPreprocessedImage(m_ImageBG, m_Image, m_Image, m_ImageLast, 496, 352, 0.0f, 0.0f, 0.0f, 0, 0, 176, 64);						
					}

	            	if (bFingerOn == TRUE) {
	            		log("f on!!!!!!!!!!!!!!!!!!!!!!!!");
	            		isCaptured = true;
	            	} else {
	            		// Cleared on every unconfirmed frame, so extraction depends on the latest
	            		// frame only.
	            		isCaptured = false;
					}

	        		// Runs on this worker thread. m_ImageLast is reused and overwritten for the
	        		// next frame, so the callback must copy the data it keeps.
	        		mCallbackHandler.onCaptureCallback(m_ImageLast, BIOMINI_SLIM_WIDTH, BIOMINI_SLIM_HEIGHT, 500, isCaptured);
	            	
	                log("Check!!!!!!!!!!!!!!!!!!!!!!!!");
					if (m_TimeOut != 0)
						if (System.currentTimeMillis() - m_Start > m_TimeOut)
							break;
				}
			}

			// Stops the producer so the join inside CaptureFrameStop returns.
			bThreadFlag = false;
            log("starcapturing thread end");
	        
	        CaptureFrameStop();
	        log("capture function end");	        
		}
	}
	
	// Logging is disabled
	private void logError(Object msg) {
	}

	// Logging is disabled
	private void log(Object msg) {
	}

	// jni methods for low level functioning
	private native int init(UsbDevice dev);
	/**
	 * Releases native state; UFA_Uninit calls it after clearing bInitialized and before closing
	 * the connection.
	 */
	private native int uninit();
	private native int setESA(int EW, int EH);
	private native int Extract(byte[] fdTemplate, int[] bufferLen, int nMaxTemplateSize, int[] nQuality);
	private native int Comp(byte[] im2, byte[] im1);
	private native int DetectFingerprintArea(byte[] corr1, byte[] corr2, int Xs, int Ys, int width, int height, int Threshold);
	private native int BKCompensateSelf2D(byte[] corr2, byte[] corr1, byte[] Buff);
	private native int CheckCorrelation(byte[] corr1, byte[] corr2, int maxdiff);
	private native int CheckCorrelationRAW(byte[] im1, byte[] im2, int maxdiff);
	private native int GetPreprocessedImage(byte[] gBackgroundImg, byte[] a2_gRawImg, byte[] a2_gTmplImg,byte[] formatted,
												int a2_nWidth, int a2_nHeight, float a2_fAlpha, float a2_fBeta,
													float a2_fGamma, int a2_nFFTPow, int a2_nStartX, int a2_nStartY, int a2_nCropSize);
	/**
	 * Returns the next additional exposure; UsbBulkLoop stores it in m_AEH unless the alternating
	 * rule overrides it.
	 */
	private native int GetOptimalExposureValue(byte[] a2_gTmplImg, byte[] a2_gRawImgN, byte[] a2_gRawImgA, int normal, 
												int prevAdd, int prePrevAdd, int a2_nWidth, int a2_nHeight, int a2_nContLoop);
	private native int Verify(byte[] minuB, int minuBLen, byte[] minuA, int minuALen, int[] score);
	private native int SetTemplateType(int nTemplateType);
	private native int SetParameter(int nParam, int nValue);

}
