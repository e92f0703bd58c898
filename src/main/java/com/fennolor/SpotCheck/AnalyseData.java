/*
 * Parses framed measurement packets from the shared receive buffer and passes decoded values and
 * states to an ISpotCheckCallBack, covering blood pressure, SpO2, ECG, glucose, temperature,
 * device queries and power-off. run polls Receive.originalData on its own thread and calls analyse
 * whenever bytes are waiting. analyse strips each packet's header, token, length and command
 * bytes, then a switch on the token consumes the payload and a final remove drops the checksum
 * byte. Some branches also write shared flags in StatusMsg and BaseDate that other branches read,
 * such as the firmware version used for glucose decoding. The static rank and grade helpers turn a
 * blood pressure pair into severity levels.
 */
package com.fennolor.SpotCheck;

import com.fennolor.base.BYTEO;
import com.fennolor.base.BaseDate;
import com.fennolor.base.BaseProtocol;
import com.fennolor.base.BaseThread;
import com.fennolor.base.Ianalyse;
import com.fennolor.base.Receive;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**测量模块所有的数据和返回值都在这里筛选，相对应的把数值或状态回传给UI 响应*/
public class AnalyseData extends BaseThread implements Ianalyse {

	/**
	 * Receives every decoded result; it is set once in the constructor and never null-checked.
	 */
	private ISpotCheckCallBack callBack;
	/**
	 * Tells analyse how many complete packets sit at the front of the buffer, so parsing never
	 * starts on a partial packet.
	 */
	private BaseProtocol verifier;
	/**
	 * Token values as they appear in the third packet byte; the status tokens handled in analyse
	 * are written as a base token plus one.
	 */
	private static final byte TOKEN_QUERY = (byte) 0xff;

	private static final byte TOKEN_NIBP_MEASURE = (byte) 0x40;
	private static final byte TOKEN_NIBP_REALTIME = (byte) 0x42;
	private static final byte TOKEN_NIBP_DONE = (byte) 0x43;

	private static final byte TOKEN_SPO2_WAVE = 0x52;
	private static final byte TOKEN_SPO2_PARA = 0x53;

	private static final byte TOKEN_ECG_MEASURE = (byte) 0x30;
	private static final byte TOKEN_ECG_QUERY = (byte) 0x31;
	private static final byte TOKEN_ECG_DATA = (byte) 0x32;
	private static final byte TOKEN_ECG_OVER = (byte) 0x33;
	private static final byte TOKEN_ECG_GAIN = (byte) 0x34;
	private static final byte TOKEN_GLU = 0x73;
	private static final byte TOKEN_TEMP_START = 0x70;
	private static final byte TOKEN_TEMP_OVER = 0x72;

	private static final byte TOKEN_SHUTDOWN = (byte) 0xd0;
	/**
	 * Time of the last ECG-range token, used by ECGLead to detect a silent ECG stream.
	 */
	private long ecgTime1 = System.currentTimeMillis();

	public AnalyseData(ISpotCheckCallBack callBack) {
		super();
		this.callBack = callBack;
		verifier = new Verifier();
	}

	@Override
	public void run() {
		super.run();
		try {
			// The try wraps the whole loop, so an exception that escapes analyse or sleep ends the
			// thread rather than only the current pass.
			while (!stop) {
				synchronized (this) {
					if (pause) {
						try {
							// wait releases this monitor until another thread notifies; the loop
							// then goes on to check the buffer.
							this.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (Receive.originalData.size() > 0) {
						analyse();
					} else {
						// With no buffered bytes, the thread polls again every 50 ms instead of
						// spinning.
						Thread.sleep(50);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any token from 0x30 to 0x33 refreshes ecgTime1; any other token arriving more than 1500 ms
	 * after the last ECG token sets the ECG device status to 2, the same value a lead-off bit
	 * sets.
	 */
	private void ECGLead(int token) {
		if (token >= TOKEN_ECG_MEASURE && token <= TOKEN_ECG_OVER) {
			ecgTime1 = System.currentTimeMillis();
		} else {
			if (System.currentTimeMillis() - ecgTime1 > 1500) {
				StatusMsg.ECG_DEVICE_STATUS = 2;
			}
		}
	}

	@Override
	public void analyse() throws Exception {
		// Each packet is 2 header bytes, token, length, command, payload and a checksum; length
		// counts the bytes from the command through the checksum, so each case must consume
		// exactly length - 2 payload bytes or the next packet is read misaligned.
		int count = verifier.checkIntactCnt(Receive.originalData);
		for (int i = 0; i < count; i++) {
			try {
				// 开始分析数据
				Receive.originalData.remove(0);// 第一个字节：包头
				Receive.originalData.remove(0);// 第二个字节：包头
				byte token = Receive.originalData.remove(0);// 第三个字节：命令字
				int length = Receive.originalData.remove(0);// 第四个字节：包长
				byte cmd = Receive.originalData.remove(0);// 第五个字节：命令代码
				switch (token) {
				case 0x00:
					// 不读取也不跳过数据字节
					break;
				case TOKEN_SHUTDOWN:
					callBack.OnGetPowerOff();
					break;
				// 血压
				case TOKEN_NIBP_MEASURE:// 0x40
					if (length == 0x02) {
						if (cmd == 4) {
							callBack.NIBP_StartStaticAdjusting();
						} else {

							// Every other command with length 2 is forwarded as the blood pressure
							// action code.
							callBack.OnGetNIBPAction(cmd);
						}
					}
					break;
				case TOKEN_NIBP_REALTIME:
					// Low nibble holds the top 4 bits of the 12-bit cuff pressure and bit 4 marks
					// a new reading; e.g. 0x12 then 0x34 gives real = 0x234 = 564 with newP = 1,
					// which the < 0xFF check then drops.
					int value = Receive.originalData.remove(0) & 0xff;
					int dataH = value & 0x0f;
					int real = (dataH << 8) + (Receive.originalData.remove(0) & 0xff);
					int newP = (value >>> 4) & 0x01;
					if (real < 0xFF) {
						callBack.OnGetNIBPRealTime(newP == 1, real);
					}
					break;
				case TOKEN_NIBP_DONE:
					// Length 7 carries five data bytes: a flag/high byte, sys low byte, mean, dia
					// and pulse; length 3 carries one error byte.
					if (length == 7) {
						value = Receive.originalData.remove(0) & 0xff;

						// Bit 7 is the abnormal flag and the low 7 bits are the top of a 15-bit
						// systolic value.
						int abnormal = value >>> 7 & 0x01;// 是否不正常
						int sys = ((value & 0x7F) << 8) + (Receive.originalData.remove(0) & 0xff);
						int mean = Receive.originalData.remove(0) & 0xff;
						int dia = Receive.originalData.remove(0) & 0xff;
						int pul = Receive.originalData.remove(0) & 0xff;
						if (sys < 0xFF) {
							callBack.OnGetNIBPResult(abnormal == 1, pul, mean, sys, dia, getGrade(sys, dia), 10);
						}
					} else if (length == 3) {
						int err = Receive.originalData.remove(0) & 0xff;
						// The low 7 bits index the error table; bit 7 picks NIBP_ERROR_0 when
						// clear and NIBP_ERROR_1 when set.
						int errcode = err & 0x7F;
						int errtype = err >>> 7 & 0xFF;
						if (errtype == 0) {// 错误代码
							callBack.OnGetNIBPResult(true, 0, 0, 0, 0, 0, StatusMsg.NIBP_ERROR_0[errcode]);
						} else {
							callBack.OnGetNIBPResult(true, 0, 0, 0, 0, 0, StatusMsg.NIBP_ERROR_1[errcode]);
						}
					}
					break;
				case 0x50:// 血氧动作
					// Length 2 with command 2 has no payload and is reported as action 2; length 3
					// carries the action code in one byte.
					if (length == 2 && cmd == 2) {
						callBack.OnGetSpO2Action(2);
					} else if (length == 3) {
						callBack.OnGetSpO2Action(Receive.originalData.remove(0) & 0xff);
					}
					break;
				case 0x51:// 血氧模块版本
					// Marks that a version reply has arrived before the three version bytes are
					// split into nibbles.
					BaseDate.isReadVer = true;
					byte temVersion2 = (byte) Receive.originalData.remove(0);
					int mSoftA1 = BYTEO.getH4(temVersion2);
					int mSoftB1 = BYTEO.getL4(temVersion2);
					byte temVersion3 = (byte) Receive.originalData.remove(0);
					int mWareA1 = BYTEO.getH4(temVersion3);
					int mWareB1 = BYTEO.getL4(temVersion3);
					int mSoftC1 = Receive.originalData.remove(0) & 0xff;
					// The third byte is passed low nibble first, then high nibble.
					callBack.OnGetDeviceVer(mWareA1, mWareB1, mSoftA1, mSoftB1, mSoftC1 & 0x0f, (mSoftC1 & 0xf0) >>> 4);
					break;
				case TOKEN_SPO2_WAVE:// 血氧波形
					if (cmd == 1) {
						List<BaseDate.Wave> wlist = new ArrayList<BaseDate.Wave>();
						// Each of the length - 2 payload bytes is one sample: low 7 bits are the
						// value and a set bit 7 sets flag to 1, e.g. 0x85 gives data 5 and flag 1.
						for (int i1 = 0; i1 < (length - 2); i1++) {
							BaseDate.Wave w = new BaseDate.Wave();
							int data = Receive.originalData.remove(0) & 0xff;
							w.data = data & 127;
							if (data > 127)
								w.flag = 1;
							wlist.add(w);
						}
						callBack.OnGetSpO2Wave(wlist);
					}
					break;
				case TOKEN_SPO2_PARA:// 血氧参数
					int mark = Receive.originalData.remove(0) & 0xff;
					int mark1 = Receive.originalData.remove(0) & 0xff;
					// Heart rate is 16 bits with the low byte first; only rates under 600 are
					// reported.
					int hr = ((Receive.originalData.remove(0) & 0xff) << 8) + mark1;
					int bar = Receive.originalData.remove(0) & 0xff;
					int mMode = Receive.originalData.remove(0) & 0xff;
					// Bit 1 clear means the probe detects a finger, hence the == 0 passed to the
					// callback; bits 6-7 give the value de (0 to 3).
					int isProbeFinger = (mMode & (1 << 1)) >>> 1;
					int de = (mMode & (3 << 6)) >>> 6;
					if (hr < 600) {
						// The bar byte is scaled by one tenth, so 25 is reported as 2.5.
						callBack.OnGetSpO2Param(mark, hr, bar / 10.0f, isProbeFinger == 0, de);
					}
					break;
				case TOKEN_SPO2_PARA + 1:// 血氧状态
				case TOKEN_NIBP_MEASURE + 1:// 血压状态
				case TOKEN_TEMP_START + 1:// 体温状态
				case (byte) 0xE1:// 血糖状态
					mark = Receive.originalData.remove(0) & 0xff;
					// Each state byte becomes two hex digits and each digit is parsed on its own,
					// so 0x25 yields 2 and 5; the callback gets D high, D low, C high, C low.
					String stateC = String.format("%02x", Receive.originalData.remove(0) & 0xff);
					String stateD = String.format("%02x", Receive.originalData.remove(0) & 0xff);
					if (token == TOKEN_SPO2_PARA + 1) {
						callBack.OnGetSpO2Status(mark, Integer.valueOf(stateD.substring(0, stateD.length() / 2)), Integer.valueOf(stateD.substring(stateD.length() / 2, stateD.length())),
								Integer.valueOf(stateC.substring(0, stateC.length() / 2)), Integer.valueOf(stateC.substring(stateC.length() / 2, stateC.length())));
					} else if (token == TOKEN_NIBP_MEASURE + 1) {
						callBack.OnGetNIBPStatus(mark, Integer.valueOf(stateD.substring(0, stateD.length() / 2)), Integer.valueOf(stateD.substring(stateD.length() / 2, stateD.length())),
								Integer.valueOf(stateC.substring(0, stateC.length() / 2)), Integer.valueOf(stateC.substring(stateC.length() / 2, stateC.length())));
					} else if (token == TOKEN_TEMP_START + 1) {
						callBack.OnGetTmpStatus(mark, Integer.valueOf(stateD.substring(0, stateD.length() / 2)), Integer.valueOf(stateD.substring(stateD.length() / 2, stateD.length())),
								Integer.valueOf(stateC.substring(0, stateC.length() / 2)), Integer.valueOf(stateC.substring(stateC.length() / 2, stateC.length())));
					} else if (token == (byte) 0xE1) {
						callBack.OnGetGluStatus(mark, Integer.valueOf(stateD.substring(0, stateD.length() / 2)), Integer.valueOf(stateD.substring(stateD.length() / 2, stateD.length())),
								Integer.valueOf(stateC.substring(0, stateC.length() / 2)), Integer.valueOf(stateC.substring(stateC.length() / 2, stateC.length())));
					}
					break;
				// 血糖
				case TOKEN_GLU:
					if (length == 5) {
						int glucoseStatus = Receive.originalData.remove(0) & 0xff;
						// Bits 4-5 give the result mode and bit 0 the unit; modes 1 and 2 are
						// reported with a zero value and the mode as the second argument.
						int glucoseMode = (glucoseStatus & (3 << 4)) >>> 4;
						int glucoseUnits = glucoseStatus & 1;
						int glucose = Receive.originalData.remove(0) & 0xff;
						int glucose1 = Receive.originalData.remove(0) & 0xff;

						if (glucoseMode == 0) {
							// mSoftVersion is set by the device version reply (query command 2),
							// so packets arriving before that reply are decoded with its earlier
							// value.
							if (StatusMsg.mSoftVersion < 3) {
								// 旧版本固件不区分单位
								float gluTemp;
								// The two bytes are read as BCD: 0x01 and 0x23 give hex strings
								// "1" and "23", 1 * 100 + 23 = 123, divided by 10 gives 12.3,
								// inside the 1.7 to 27.8 window, so it is reported.
								gluTemp = (Integer.valueOf(Integer.toHexString(glucose)) * 100 + Integer.valueOf(Integer.toHexString(glucose1))) / 10.0f;
								if (gluTemp >= 1.7 && gluTemp <= 27.8) {
									callBack.OnGetGlu(gluTemp, 0, glucoseUnits);
								}
							} else if (glucoseUnits == 0) {
								float gluTemp;
								gluTemp = (Integer.valueOf(Integer.toHexString(glucose)) * 100 + Integer.valueOf(Integer.toHexString(glucose1))) / 10.0f;
								if (gluTemp >= 1.7 && gluTemp <= 27.8) {
									callBack.OnGetGlu(gluTemp, 0, glucoseUnits);
								}
							} else if (glucoseUnits == 1) {
								// Unit 1 reports the raw 16-bit value, high byte first, with no
								// scaling or range filter.
								callBack.OnGetGlu((glucose << 8) + glucose1, 0, glucoseUnits);
							}

						} else if (glucoseMode == 1) {
							callBack.OnGetGlu(0, 1, glucoseUnits);
						} else if (glucoseMode == 2) {
							callBack.OnGetGlu(0, 2, glucoseUnits);
						}
					}
					break;
				case (byte) 0xE0:// 血糖动作
					if (cmd == 1) {
						int glucoseAction = Receive.originalData.remove(0) & 0xff;
						callBack.OnGetGLUAction(glucoseAction);
					} else if (cmd == 2) {
						callBack.OnGetGLUAction(2);
					}
					break;
				case (byte) 0xE2:// 血糖结果
					// Same decoding as TOKEN_GLU, but without the firmware version branch and only
					// for command 1.
					if (length == 5 && cmd == 1) {
						int glucoseStatus = Receive.originalData.remove(0) & 0xff;
						int glucoseMode = (glucoseStatus & (3 << 4)) >>> 4;
						int glucoseUnits = glucoseStatus & 1;
						int glucose = Receive.originalData.remove(0) & 0xff;
						int glucose1 = Receive.originalData.remove(0) & 0xff;

						if (glucoseMode == 0) {
							if (glucoseUnits == 0) {
								float gluTemp;
								gluTemp = (Integer.valueOf(Integer.toHexString(glucose)) * 100 + Integer.valueOf(Integer.toHexString(glucose1))) / 10.0f;
								if (gluTemp >= 1.7 && gluTemp <= 27.8) {
									callBack.OnGetGlu(gluTemp, 0, glucoseUnits);
								}
							} else if (glucoseUnits == 1) {
								callBack.OnGetGlu((glucose << 8) + glucose1, 0, glucoseUnits);
							}

						} else if (glucoseMode == 1) {
							callBack.OnGetGlu(0, 1, glucoseUnits);
						} else if (glucoseMode == 2) {
							callBack.OnGetGlu(0, 2, glucoseUnits);
						}
					}
					break;
				case TOKEN_TEMP_START:
					// Command 1 carries the action code in one byte; command 2 has no payload and
					// is reported as action 2.
					if (cmd == 1) {
						int tempAction = Receive.originalData.remove(0) & 0xff;
						callBack.OnGetTMPAction(tempAction);
					} else if (cmd == 2) {
						callBack.OnGetTMPAction(2);
					}
					break;
				case TOKEN_TEMP_OVER:
					int stateCode = Receive.originalData.remove(0) & 0xff;
					// Bit 7 is the abnormal flag (0 is passed on as true), bits 5-6 the standard,
					// and bit 4 set means no temperature bytes follow, so nothing is reported.
					int isTemAbnormal = (stateCode & 0x80) >>> 7;
					int executive_standard = (stateCode & 0x60) >>> 5; // 体温测量执行标准
					int isFinish = (stateCode >>> 4) & 0x01;
					if (isFinish == 0) {
						int hTem = (int) Receive.originalData.remove(0) & 0xff;
						int lTem = (int) Receive.originalData.remove(0) & 0xff;

						if (hTem <= 200) {
							// The raw value is in hundredths of a degree above 30: below 200
							// reports error code 1, 1300 or more reports code 2, both with
							// temperature 0.
							int tmp = (hTem << 8) + lTem;

							int temp1;
							float temp2;
							double ex = (double) tmp;
							if ((ex < 200)) {
								// EXCEPTION
								temp1 = 1;
								callBack.OnGetTmp(isTemAbnormal == 0, isFinish == 0, 0, executive_standard, temp1);
							} else if (ex >= 1300) {
								// EXCEPTION
								temp1 = 2;
								callBack.OnGetTmp(isTemAbnormal == 0, isFinish == 0, 0, executive_standard, temp1);
							} else {
								temp1 = 0;
								// A value ending in 0 gains 1 hundredth so the FLOOR rounding
								// below keeps its tenth even if the float lands just under it;
								// e.g. 660 becomes 661, 30 + 6.61 = 36.61, formatted as "36.6".
								if ((tmp % 10) == 0) {
									tmp = tmp + 1;
								}
								temp2 = 30 + tmp / 100.0f;
								// Locale.US forces a dot as the decimal separator so Float.valueOf
								// can parse the formatted text.
								DecimalFormat df = new DecimalFormat("#,##0.###", new DecimalFormatSymbols(Locale.US));
								df.setMaximumFractionDigits(1);
								df.setGroupingSize(0);
								df.setRoundingMode(RoundingMode.FLOOR);
								callBack.OnGetTmp(isTemAbnormal == 0, isFinish == 0, Float.valueOf(df.format(temp2)), executive_standard, temp1);
							}
						}
					}

					break;
				case TOKEN_QUERY:
					if (cmd == 1) {
						// The whole payload is the device ID, turned into a String with the
						// platform default charset.
						int lenth = length - 2;
						byte[] data = new byte[lenth];
						for (int i1 = 0; i1 < lenth; i1++) {
							data[i1] = Receive.originalData.remove(0);
						}
						// 设备ID
						callBack.OnGetDeviceID(new String(data));
					} else if (cmd == 2) {
						byte temVersion = (byte) Receive.originalData.remove(0);
						int mSoftA = BYTEO.getH4(temVersion);
						int mSoftB = BYTEO.getL4(temVersion);
						byte temVersion1 = (byte) Receive.originalData.remove(0);
						int mWareA = BYTEO.getH4(temVersion1);
						int mWareB = BYTEO.getL4(temVersion1);
						int mSoftC = Receive.originalData.remove(0) & 0xff;
						callBack.OnGetDeviceVer(mWareA, mWareB, mSoftA, mSoftB, mSoftC, 0);
						// Stores the high nibble of the first version byte for the glucose
						// decoding branch.
						StatusMsg.mSoftVersion = mSoftA;
					} else if (cmd == 3) {
						// 时间
						SpotSendCMDThread.SendDateAndTime();
					}
					break;
				case TOKEN_ECG_MEASURE:
					if (cmd == 1) {
						StatusMsg.cleanECGWAVE();
						StatusMsg.ECG_MEAUSESTATE = 0x2001;
						// Command 1 carries one payload byte that is consumed but not used.
						Receive.originalData.remove(0);// 跳过第六个字节
						callBack.OnGetECGAction(1);
					} else if (cmd == 2) {
						StatusMsg.ECG_MEAUSESTATE = 0x2006;
						callBack.OnGetECGAction(0);
					}
					break;
				case TOKEN_ECG_QUERY:
					if (cmd == 1) {
						// Length 4 carries two version bytes split into nibbles; length 5 carries
						// a state byte followed by two version bytes.
						if (length == 4) {
							byte temVersion = (byte) Receive.originalData.remove(0);
							int mSoftA = BYTEO.getH4(temVersion);
							int mSoftB = BYTEO.getL4(temVersion);
							byte temVersion1 = (byte) Receive.originalData.remove(0);
							int mWareA = BYTEO.getH4(temVersion1);
							int mWareB = BYTEO.getL4(temVersion1);
							callBack.OnGetECGVer(mWareA, mWareB, mSoftA, mSoftB);
						} else if (length == 5) {
							value = Receive.originalData.remove(0) & 0xff;
							// Bit 7 set means measuring started (wave buffer cleared, state
							// 0x2001); clear means stopped (state 0x2006); bit 6 gives leads on
							// (status 1) or off (status 2).
							int isStartorStop = (value & (1 << 7)) >>> 7;
							if (isStartorStop == 0) {
								StatusMsg.ECG_MEAUSESTATE = 0x2006;
								callBack.OnGetECGAction(0);
							} else if (isStartorStop == 1) {
								StatusMsg.cleanECGWAVE();
								StatusMsg.ECG_MEAUSESTATE = 0x2001;
								callBack.OnGetECGAction(1);
							}
							int leads = (value & (1 << 6)) >>> 6;
							if (leads == 0) {
								StatusMsg.ECG_DEVICE_STATUS = 2;
							} else if (leads == 1) {
								StatusMsg.ECG_DEVICE_STATUS = 1;
							}

							byte temVersion = (byte) Receive.originalData.remove(0);
							byte temVersion1 = (byte) Receive.originalData.remove(0);
							// Each version byte is padded to two hex digits and each digit parsed
							// as a decimal number, so 0x12 yields 1 and 2.
							String hver = Integer.toHexString(temVersion);
							String lver = Integer.toHexString(temVersion1);
							if (hver.length() == 1) {
								hver = "0" + hver;
							}
							if (lver.length() == 1) {
								lver = "0" + lver;
							}
							int mWareA = Integer.valueOf(hver.substring(0, 1));
							int mWareB = Integer.valueOf(hver.substring(1, 2));
							int mSoftA = Integer.valueOf(lver.substring(0, 1));
							int mSoftB = Integer.valueOf(lver.substring(1, 2));
							callBack.OnGetECGVer(mWareA, mWareB, mSoftA, mSoftB);
						}
					} else if (cmd == 2) {
						int ecgState = Receive.originalData.remove(0) & 0xff;
						int isStart = (ecgState & 0x80) >>> 7;
						if (isStart == 0) {
							StatusMsg.ECG_MEAUSESTATE = 0x2006;
							callBack.OnGetECGAction(0);
						} else if (isStart == 1) {
							StatusMsg.cleanECGWAVE();
							StatusMsg.ECG_MEAUSESTATE = 0x2001;
							callBack.OnGetECGAction(1);

						}
						int leadOn = (ecgState & 0x40) >>> 6;
						if (leadOn == 0) {
							StatusMsg.ECG_DEVICE_STATUS = 2;
						} else if (leadOn == 1) {
							StatusMsg.ECG_DEVICE_STATUS = 1;
						}
					}
					break;
				case TOKEN_ECG_DATA:
					StatusMsg.ECG_MEAUSESTATE = 0x2002;
					BaseDate.ECGData ecgData = new BaseDate.ECGData();
					int currentNum = Receive.originalData.remove(0) & 0xff;
					ecgData.frameNum = currentNum;
					int ecgMax = 0;
					// The payload is a frame number, (length - 5) / 2 two-byte samples, a heart
					// rate byte and a flag byte, which adds up to length - 2.
					for (int i1 = 0; i1 < ((length - 5) / 2); i1++) {
						BaseDate.Wave wave = new BaseDate.Wave();
						int lowData = Receive.originalData.remove(0) & 0xff;
						int highData = Receive.originalData.remove(0) & 0xff;
						// Bit 7 of the first byte picks the format: clear gives an 8-bit sample
						// from the second byte, set gives a 12-bit sample from the first byte's
						// low nibble and the second byte, e.g. 0x83 0x20 gives 0x320 = 800; ecgMax
						// reflects the last sample's format.
						int rpWave = (lowData & (1 << 7));
						if (rpWave == 0) {
							ecgMax = 0xFF;
							wave.flag = (lowData & (1 << 6)) >>> 6;
							wave.data = highData;
						} else if (rpWave == 128) {
							ecgMax = 0xfff;
							wave.flag = (lowData & (1 << 6)) >>> 6;
							wave.data = ((lowData & (15)) << 8) + (highData);
						}
						ecgData.data.add(wave);
					}

					hr = Receive.originalData.remove(0) & 0xff;
					// Only bit 7 of the last byte is used, and a clear bit is passed on as true.
					int As = (Receive.originalData.remove(0) & 0x80) >>> 7;

					callBack.OnGetECGRealTime(ecgData, hr, As == 0, ecgMax);
					break;
				case TOKEN_ECG_OVER:
					StatusMsg.ECG_MEAUSESTATE = 0x2006;
					int ecgResultType=Receive.originalData.remove(0)&0xff;
					// The middle byte of the result payload is skipped.
					Receive.originalData.remove(0);
					int ecgHr=Receive.originalData.remove(0) & 0xff;
					callBack.OnGetECGResult(ecgResultType,ecgHr);
					break;
				case TOKEN_ECG_GAIN:
					int gainValue = ((int) Receive.originalData.remove(0) & 0xff);
					// Gain is 16 bits with the high byte first, followed by a type byte.
					gainValue = (gainValue << 8) + (Receive.originalData.remove(0) & 0xff);
					int gainType = Receive.originalData.remove(0) & 0xff;
					callBack.onGetECGGain(gainValue,gainType);
					break;
				default:
					// Unknown tokens have their payload discarded so the checksum removal below
					// stays aligned with the packet.
					int lenth = length - 2;
					for (int i1 = 0; i1 < lenth; i1++) {
						Receive.originalData.remove(0);
					}
					break;

				}
				// 删除校验字节
				Receive.originalData.remove(0);
			} catch (Exception e) {
				// On a parse error the remaining counted packets are left in the buffer for the
				// next analyse call, which counts them again.
				e.printStackTrace();
				break;
			}
		}
	}

	/**
	 * Maps diastolic pressure to a level from 0 to 5: below 80 is 0, 80-84 is 1, 85-89 is 2, 90-99
	 * is 3, 100-109 is 4, 110 and up is 5; e.g. 92 gives 3.
	 */
	public static int DIARank(int dia) {

		int danger = 0;
		if (dia >= 80) {
			if (dia >= 80 && dia <= 84) {
				danger = 1;
			} else if (dia >= 85 && dia <= 89) {
				danger = 2;
			} else if (dia >= 90 && dia <= 99) {
				danger = 3;
			} else if (dia >= 100 && dia <= 109) {
				danger = 4;
			} else if (dia >= 110) {
				danger = 5;
			}
		}
		return danger;
	}

	/**
	 * Maps systolic pressure to a level from 0 to 5 with half-open bands: below 120 is 0, 120-129
	 * is 1, 130-139 is 2, 140-159 is 3, 160-179 is 4, 180 and up is 5.
	 */
	public static int SYSRank(int sys) {
		int danger = 0;
		if (sys >= 120) {
			if (sys >= 120 && sys < 130) {
				danger = 1;
			} else if (sys >= 130 && sys < 140) {
				danger = 2;
			} else if (sys >= 140 && sys < 160) {
				danger = 3;
			} else if (sys >= 160 && sys < 180) {
				danger = 4;
			} else if (sys >= 180) {
				danger = 5;
			}
		}
		return danger;
	}

	/**
	 * Checks the pairs in order and returns the first match: 135/88 fails the first two tests and
	 * passes sys <= 139 and dia <= 89, giving 2; 150/95 reaches the fifth test, giving 4; a pair
	 * that matches no test, such as 170/80, falls through to 1.
	 */
	public static int getGrade(int sys, int dia) {
		if (sys < 120 && dia < 80)
			return 1;
		if (sys < 130 && dia < 85)
			return 2;
		if (sys <= 139 && dia <= 89)
			return 2;
		if (sys < 149 && sys > 140 && dia < 94 && dia > 90)
			return 3;
		if (sys <= 159 && sys >= 140 && dia <= 99 && dia >= 90)
			return 4;
		if (sys <= 179 && sys >= 160 && dia >= 100 && dia <= 109)
			return 5;
		if (sys >= 180 && dia >= 110)
			return 6;
		return 1;
	}

}
