/*
 * Drives an Ultralight EV1 tag by sending raw command bytes through customModules' transceive and
 * reading back the answers. The constructor sends GET_VERSION (0x60) and matches the answer
 * against one of two stored version arrays to choose the card type and its page layout. Lock
 * methods read page 0x24 with READ (0x30), set bits in a copy, write it back with writeConfigPage
 * and keep the copy in auxConfigData. Password methods edit a cached copy of the bytes read from
 * passwordConfigPage in the same way. Counter, signature and fast-read methods send one command
 * each and decode or return the reply.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.license.LicenseManager;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * <p>This is the class to work with Ultralight EV1 Tags.
 */
public class UltralightEV1 extends Ultralight implements  IUltralightEV1
{

	// MFUL EV1
	private int passwordConfigPage;
	/**
	 * Only the MF0UL21 branch of the constructor sets this, so it stays 0 on MF0UL11;
	 * makeCardReadOnly uses it only for UltralightEV1_21.
	 */
	private int auxConfigPage =  0x00;
	/**
	 * Last four bytes written to page 0x24 by lockPage, lockBlockOfPage or makeCardReadOnly;
	 * makeCardReadOnly reads the page again only while this is null.
	 */
	private byte [] auxConfigData = null;
	/**
	 * Cache of readPage(passwordConfigPage): bytes 0..3 are written back to passwordConfigPage and
	 * bytes 4..7 to the page after it, so the code relies on readPage returning at least eight
	 * bytes. It stays null until enablePasswordProtection or setNegativePwdLimit first needs it.
	 */
	private byte [] passwordConfigData = null;

	/**
	 * Compared with the whole GET_VERSION answer through Arrays.equals, so an answer of any other
	 * length or content never matches.
	 */
	private static final byte [] version11;

	private static final byte [] version21;
	private int pageSizeHint = 0x02;

	private static long decodeKey;
	private static int flowCounter = 0;
	private static int flowState;

	static {
		flowState = 1;
		initDecodeKey();
		// GET_VERSION answers of MF0UL11 and MF0UL21
		version11 = new byte[]{0x00, 0x04, 0x03, 0x01, 0x01, 0x00, 0x0B, 0x03};
		// The two answers differ only at index 6 (0x0B against 0x0E).
		version21 = new byte[]{0x00, 0x04, 0x03, 0x01, 0x01, 0x00, 0x0E, 0x03};
		int i = flowCounter + 107;
		flowState = i % 128;
		if (i % 2 == 0) {
		}
	}

	/**
	 * super(customModules) runs before the null check, and only after it is the tag queried. An
	 * answer matching neither version array throws NxpNfcLibException, so an instance always ends
	 * with one of the two EV1 card types.
	 */
	UltralightEV1(CustomModules customModules) {
		super(customModules);
		if (customModules != null) {
			this.customModules = customModules;
			// Despite its name, this holds the GET_VERSION answer, not the UID.
			byte[] uidBytes = getVersion();
			// The reader is closed here whenever it still reports connected after the version
			// exchange, before any layout is chosen.
			if (getReader().isConnected()) {
				getReader().close();
			}
			// MF0UL11 layout: readable pages 0x00..0x13 are 20 pages of 4 bytes, giving
			// totalMemory 80. User pages are 4..15, and the password configuration pair is 0x10
			// and 0x11.
			if (Arrays.equals(uidBytes, version11)) {
				this.cardType = CardType.UltralightEV1_11;
				readStartPage = 0x00;
				lastReadPage = 0x13;
				writeStartPage = 0x02;
				writeEndPage = 0x13;
				userStartPage = 0x04;
				userEndPage = 0x0F;
				passwordConfigPage = 0x10;
				totalMemory = 80;
				if (uidBytes[3] == 0x01) {
					deliveryType = "";
				} else {
					deliveryType = "";
				}
			} else if (Arrays.equals(uidBytes, version21)) {
				// MF0UL21 layout: pages 0x00..0x28 are 41 pages of 4 bytes, giving totalMemory
				// 164. User pages are 4..35, the lock bytes are at 0x24, and the configuration
				// pair is 0x25 and 0x26.
				this.cardType = CardType.UltralightEV1_21;
				readStartPage = 0x00;
				lastReadPage = 0x28;
				writeStartPage = 0x02;
				writeEndPage = 0x28;
				userStartPage = 0x04;
				userEndPage = 0x23;
				passwordConfigPage = 0x25;
				auxConfigPage =  0x24;
				totalMemory = 164;
				if (uidBytes[3] == 0x01) {
					deliveryType = "";
				} else {
					deliveryType = "";
				}
			} else {
				throw new NxpNfcLibException("Unknown UltraLight EV1 Tag Type");
			}
		} else {
			throw new UsageException("customModules is null!");
		}
	}

	/**
	 * <p>This method is used to verify if  given page is locked.</p>
	 *
	 * @param pageNumber
	 *            page number of the block within sector
	 *
	 * @return true if the page is locked
	 *
	 * @throws UsageException
	 *             If value of the pageNumber does not fall under appropriate block number
	 */
	@Override
	public boolean isPageLocked(int pageNumber) {
		int i = 2 % 2;
		customModules.getLogger()
				.log(ILogger.LogLevel.DEBUG, "Ultralight EV1",
						"isPageLocked ParameterpageNumber: ".concat(String.valueOf(pageNumber)));
		boolean z = false;
		// A page must pass isValidWritePage to be checked at all. Pages below 16 use the static
		// lock bits handled by the parent class, and pages above 35 throw.
		if (isValidWritePage(pageNumber)) {
			int i2 = flowCounter + 95;
			flowState = i2 % 128;
			char c = i2 % 2 == 0 ? ']' : 'N';
			if (pageNumber >= (c != ']' ? 2 : 3)) {
				if (pageNumber >= 16) {
					if (pageNumber <= 35) {
						// READ of the dynamic lock bytes page
						byte[] copyOfRange = Arrays.copyOfRange(customModules.getTransceive()
								.apduExchange(CustomModules.getUtility()
										.append((byte) 0x30, (byte) 0x24)), 0, 4);
						if (pageNumber >= 16) {
							int i3 = flowState + 101;
							flowCounter = i3 % 128;
							if (i3 % 2 != 0) {
							}
							// Byte 0 of page 0x24 holds one lock bit per pair of pages from 16 up:
							// the mask is 1 << ((page - 16) / 2). For example, page 21 gives (21 -
							// 16) / 2 = 2 and mask 4, matching the 20..21 branch below.
							if (pageNumber < 18) {
								if ((copyOfRange[0] & 1) != 0) {
									int i4 = flowState + 13;
									flowCounter = i4 % 128;
									if (i4 % 2 != 0) {
									}
									return true;
								}
								return false;
							}
						}
						if (pageNumber >= 18 && pageNumber < 20) {
							if ((copyOfRange[0] & 2) != 0) {
								z = true;
							}
							return z;
						}
						if (pageNumber >= 20 && pageNumber < 22) {
							int i5 = flowCounter + 1;
							flowState = i5 % 128;
							if (i5 % 2 == 0) {
							}
							if ((copyOfRange[0] & 4) != 0) {
								int i6 = flowState + 61;
								flowCounter = i6 % 128;
								if (i6 % 2 != 0) {
								}
								return true;
							}
							return false;
						}
						if (pageNumber >= 22 && pageNumber < 24) {
							int i7 = flowCounter + 113;
							flowState = i7 % 128;
							if (i7 % 2 == 0) {
							}
							if ((copyOfRange[0] & 8) != 0) {
								z = true;
							}
							return z;
						} else if (pageNumber >= 24 && pageNumber < 26) {
							if ((copyOfRange[0] & 0x10) != 0) {
								return true;
							}
							return false;
						} else {
							if (pageNumber >= 26 && pageNumber < 28) {
								if ((copyOfRange[0] & 0x20) != 0) {
									z = true;
								}
								return z;
							}
							if (pageNumber >= 28) {
								int i8 = flowCounter + 63;
								flowState = i8 % 128;
								boolean inRange = i8 % 2 == 0 ? pageNumber < 4 : pageNumber < 30;
								if (inRange) {
									if ((copyOfRange[0] & 0x40) != 0) {
										z = true;
									}
									return z;
								}
							}
							// Pages 30..31 use the last bit of byte 0 (0x80); from page 32 the
							// pairs continue in byte 1.
							if (pageNumber >= 30 && pageNumber < 32) {
								if ((copyOfRange[0] & 0x80) != 0) {
									return true;
								}
								return false;
							} else if (pageNumber >= 32 && pageNumber < 34) {
								int i9 = flowState + 27;
								flowCounter = i9 % 128;
								if (i9 % 2 != 0) {
									if ((copyOfRange[1] | 0) != 0) {
										return true;
									}
									return false;
								}
								// Pages 32..33 map to bit 0 of byte 1, and the final branch covers
								// pages 34..35 with bit 1.
								if ((copyOfRange[1] & 1) != 0) {
									z = true;
								}
								return z;
							} else {
								if ((copyOfRange[1] & 2) != 0) {
									return true;
								}
								return false;
							}
						}
					} else {
						throw new UsageException("Invalid Page Number");
					}
				} else {
					// Pages 2..15 are delegated unchanged to the parent's static-lock check.
					return super.isPageLocked(pageNumber);
				}
			} else {
				throw new UsageException("Invalid Page Number");
			}
		} else {
			throw new UsageException("Invalid Page Number");
		}
	}

	/**
	 * <p>This method is used to lock the given page number.</p>
	 *
	 * @param pageNumber
	 *            valid page number to lock
	 * @throws UsageException
	 *             If user provides invalid page number
	 */
	@Override
	public void lockPage(int pageNumber) {
		int i = 2 % 2;
		int i2 = flowState + 77;
		flowCounter = i2 % 128;
		customModules.getLogger()
				.log(ILogger.LogLevel.DEBUG, "Ultralight EV1",
						"lockPage ParameterpageNumber: ".concat(String.valueOf(pageNumber)));
		boolean isValidWritePage = isValidWritePage(pageNumber);
		if (i2 % 2 != 0) {
			try {
				int i3 = 34 / 0;
			} catch (Throwable e) {
				throw e;
			}
		}
		// The same page ranges as isPageLocked apply: 2..15 go to the parent, 16..35 use the lock
		// bytes at 0x24, and anything else throws UsageException.
		if (isValidWritePage && pageNumber >= 2) {
			if (pageNumber < 16) {
				int i3 = flowState + 39;
				flowCounter = i3 % 128;
				if (i3 % 2 != 0) {
				}
				super.lockPage(pageNumber);
			} else if (pageNumber <= 35) {
				// MF0UL11 has no page 0x24 lock bytes, so dynamic locking is refused on it before
				// any command is sent.
				if (cardType == CardType.UltralightEV1_11) {
					throw new UsageException("Ultralight MF0UL11 does not support the locking of page > 15");
				}
				// READ of the dynamic lock bytes page
				byte[] access = customModules.getTransceive().apduExchange(CustomModules.getUtility()
						.append((byte) 0x30, (byte) 0x24));

				// The current lock bytes are read first and bits are only ORed in, so locks
				// already set on the tag are kept in the value written back.
				byte[] temp = Arrays.copyOfRange(access, 0, 4);
				// The bit chosen mirrors isPageLocked. For example, page 25 falls in 24..25, so
				// 0x10 is set in byte 0.
				if (pageNumber < 18) {
					temp[0] = (byte) (temp[0] | 1);
				} else if (pageNumber < 20) {
					int i5 = flowCounter + 125;
					flowState = i5 % 128;
					if (i5 % 2 == 0) {
						temp[0] = (byte) (temp[0] & 3);
					} else {
						temp[0] = (byte) (temp[0] | 2);
					}
					int i6 = 2 % 2;
				} else {
					int i8 = flowCounter + 7;
					flowState = i8 % 128;
					if (i8 % 2 == 0 ? pageNumber < 110 : pageNumber < 22) {
						temp[0] = (byte) (temp[0] | 4);
					} else {
						int i10 = flowCounter + 25;
						flowState = i10 % 128;
						if (i10 % 2 == 0) {
						}
						if (pageNumber < 24) {
							temp[0] = (byte) (temp[0] | 8);
						} else if (pageNumber < 26) {
							int i11 = flowState + 29;
							flowCounter = i11 % 128;
							if (i11 % 2 != 0) {
								temp[1] = (byte) (temp[1] ^ 0x36);
							} else {
								temp[0] = (byte) (temp[0] | 0x10);
							}
							int i12 = 2 % 2;
						} else if (pageNumber < 28) {
							temp[0] = (byte) (temp[0] | 0x20);
						} else if (pageNumber < 30) {
							int i13 = flowState + 95;
							flowCounter = i13 % 128;
							if (i13 % 2 != 0) {
								temp[1] = (byte) (temp[1] | 0x1e);
							} else {
								temp[0] = (byte) (temp[0] | 0x40);
							}
						} else {
							int i14 = flowCounter + 17;
							flowState = i14 % 128;
							if (i14 % 2 == 0 ? pageNumber < 62 : pageNumber < 32) {
								int i15 = flowCounter + 53;
								flowState = i15 % 128;
								if (i15 % 2 == 0) {
									temp[1] = (byte) (temp[1] ^ 0x4bd7);
								} else {
									temp[0] = (byte) (temp[0] | 0x80);
								}
							} else if (pageNumber >= 32 && pageNumber < 34) {
								int i17 = flowState + 65;
								flowCounter = i17 % 128;
								if (i17 % 2 != 0) {
								}
								// Pages 32..33 set bit 0 of byte 1 and pages 34..35 set bit 1,
								// matching the checks in isPageLocked.
								temp[1] = (byte) (temp[1] | 1);
							} else {
								temp[1] = (byte) (temp[1] | 2);
							}
						}
					}
				}
				// Page 36 is 0x24, the same page that was read. The written copy also becomes
				// auxConfigData, so makeCardReadOnly later builds on it.
				writeConfigPage(36, Arrays.copyOfRange(temp, 0, 4));
				auxConfigData = temp;
			} else {
				throw new UsageException("Invalid Page Number");
			}
		} else {
			throw new UsageException("Invalid Page Number");
		}
	}

	/**
	 * <p>
	 * This method is used to check the block lock status for given block no.s
	 * </p>
	 *
	 * @param pageNumber
	 *            pageNumber of the block within page
	 *
	 * @return true if the page is locked
	 *
	 * @throws UsageException
	 *             If invalid input user input is provided
	 */

	@Override
	public boolean isBlockOfPageLocked(int pageNumber) {
		int i = 2 % 2;
		customModules.getLogger()
				.log(ILogger.LogLevel.DEBUG, "Ultralight EV1",
						"Is BlockLocked ParameterpageNumber: ".concat(String.valueOf(pageNumber)));
		// Pages below 2, pages failing isValidWritePage and pages above 35 all end in the
		// UsageException at the bottom.
		if (isValidWritePage(pageNumber)) {
			int i2 = flowState + 111;
			flowCounter = i2 % 128;
			if (i2 % 2 != 0) {
			}
			if (pageNumber>=2) {
				if (pageNumber < 16) {
					int i3 = flowState + 105;
					flowCounter = i3 % 128;
					if (i3 % 2 != 0) {
					}
					// Pages 2..15 use the parent's static block-lock check.
					return isBlockStaticLocked(pageNumber);
				}
				if (pageNumber > 35) {
					throw new UsageException("Invalid Page Number");
				}
				// The values 48 and 36 are 0x30 and 0x24, so this is the same READ of the dynamic
				// lock page used elsewhere.
				byte[] access = customModules.getTransceive().apduExchange(CustomModules.getUtility()
						.append((byte) 48, (byte) 36));
				byte[] access2 = Arrays.copyOfRange(access, 0, 4);
				// Byte 2 of page 0x24 holds block-lock bits for groups of four pages: 16..19 bit
				// 0, 20..23 bit 1, 24..27 bit 2, 28..31 bit 3 and 32..35 bit 4.
				if (pageNumber >= 16) {
					int i4 = flowCounter + 21;
					flowState = i4 % 128;
					if (i4 % 2 == 0 ? pageNumber < 52 : pageNumber < 20) {
						if ((access2[2] & 1) != 0) {
							return true;
						}
						return false;
					}
				}
				if (pageNumber >= 20) {
					int i8 = flowState + 29;
					flowCounter = i8 % 128;
					if (i8 % 2 != 0) {
					}
					if (pageNumber < 24) {
						if ((access2[2] & 2) != 0) {
							return true;
						}
						return false;
					}
				}
				if (pageNumber >= 24 && pageNumber < 28) {
					int i9 = flowState + 101;
					flowCounter = i9 % 128;
					if (i9 % 2 != 0 ? (access2[2] ^ 4) != 0 : (access2[2] & 4) != 0) {
						return true;
					}
					return false;
				} else if (pageNumber >= 28 && pageNumber < 32) {
					if ((access2[2] & 8) != 0) {
						int i10 = flowCounter + 35;
						flowState = i10 % 128;
						if (i10 % 2 == 0) {
						}
						return true;
					}
					return false;
				} else {
					if ((access2[2] & 0x10) != 0) {
						return true;
					}
					return false;
				}
			}
		}
		throw new UsageException("Invalid Page number");
	}

	/**
	 * <p>
	 * This method is used to lock any one block associated
	 * with the pageNumber.
	 * </p>
	 *
	 * @param pageNumber
	 *            page number of the block within sector
	 *
	 * @throws UsageException
	 *             If invalid user input is provided
	 */
	@Override
	public void lockBlockOfPage(int pageNumber) {
		int i = 2 % 2;
		int i2 = flowCounter + 33;
		flowState = i2 % 128;
		customModules.getLogger()
				.log(ILogger.LogLevel.DEBUG, "Ultralight EV1",
						"LockBlock ParameterpageNumber: ".concat(String.valueOf(pageNumber)));
		boolean isValidWritePage = isValidWritePage(pageNumber);
		if (i2 % 2 == 0) {
			try {
				((UltralightEV1) null).superHashCode();
			} catch (Throwable e) {
				throw e;
			}
		}
		// Pages 2..15 go to the parent's static block locking, pages 16..35 set a byte 2 bit in
		// page 0x24, and anything else throws.
		if (isValidWritePage && pageNumber >= 2) {
			if (pageNumber < 16) {
				super.blockStaticLocking(pageNumber);
			} else if (pageNumber <= 35) {
				byte[] access = customModules.getTransceive().apduExchange(CustomModules.getUtility()
						.append((byte) 0x30, (byte) 0x24));
				// Existing lock bytes are kept and one bit is ORed in. For example, page 30 is in
				// 28..31, so mask 8 is set in byte 2.
				byte[] temp = Arrays.copyOfRange(access, 0, 4);
				if (pageNumber >= 16 && pageNumber < 20) {
					temp[2] = (byte) (temp[2] | 1);
					int i4 = flowState + 9;
					flowCounter = i4 % 128;
					if (i4 % 2 != 0) {
						int i5 = 4 >>> 4;
					} else {
						int i6 = 2 % 2;
					}
				} else if (pageNumber >= 20 && pageNumber < 24) {
					temp[2] = (byte) (temp[2] | 2);
				} else if (pageNumber >= 24 && pageNumber < 28) {
					temp[2] = (byte) (temp[2] | 4);
				} else if (pageNumber < 32) {
					// Pages 16..27 were handled above, so this branch covers 28..31 and the final
					// branch covers 32..35.
					temp[2] = (byte) (temp[2] | 8);
				} else {
					temp[2] = (byte) (temp[2] | 0x10);
				}
				// The written copy is cached in auxConfigData, just as in lockPage.
				writeConfigPage(36, Arrays.copyOfRange(temp, 0, 4));
				auxConfigData = temp;
			} else {
				throw new UsageException("Invalid Page Number");
			}
		} else {
			throw new UsageException("Invalid Page number");
		}
	}

	/**
	 * This method is used to read the counter value from any one of the
	 * following locations 0, 1 or 2.
	 *
	 * @param counterNo
	 *            counter number to read
	 *
	 * @return counter value
	 * @throws UsageException
	 *             If invalid user input is given
	 * @throws InvalidResponseLengthException
	 *             If the response is empty
	 */
	@Override
	public int counterRead(int counterNo) {
		int i = 2 % 2;
		int i2 = flowState + 11;
		flowCounter = i2 % 128;
		if (i2 % 2 != 0) {
		}
		customModules.getLogger()
				.log(ILogger.LogLevel.DEBUG, "Ultralight EV1",
						"CounterRead ParameterCounter No: ".concat(String.valueOf(counterNo)));
		// Only counters 0, 1 and 2 are accepted; any other number throws UsageException without
		// contacting the tag.
		if (counterNo >= 0) {
			int i4 = flowState + 113;
			flowCounter = i4 % 128;
			if (i4 % 2 != 0) {
			}
			if (counterNo < 3) {
				byte[] bArr = {0, 0, 0, 0};
				// Command 0x39 followed by the counter number reads that counter. An empty reply
				// throws, and a reply shorter than three bytes makes the arraycopy below throw.
				byte[] response = customModules.getTransceive().apduExchange(new byte[]{(byte) 0x39, (byte) counterNo});
				if (response.length == 0) {
					throw new InvalidResponseLengthException("Response length is zero");
				}
				System.arraycopy(response, 0, bArr, 0, 3);
				// 3-byte little-endian value to big-endian int
				bArr[3] = bArr[0];
				bArr[0] = bArr[2];
				bArr[2] = bArr[1];
				bArr[1] = bArr[0];
				bArr[0] = 0;
				int i7 = ByteBuffer.wrap(bArr).getInt();
				customModules.getLogger()
						.log(ILogger.LogLevel.DEBUG, "Ultralight EV1",
								"counterRead RESULT: counterValue".concat(String.valueOf(i7)));
				return i7;
			}
		}
		throw new UsageException("Invalid Counter Number!");
	}

	/**
	 * This method is used to increment the counter value
	 *
	 * @param counterNo
	 *            counterNumber to write
	 * @param counterValue
	 *            counterValue to write
	 *
	 * @throws UsageException
	 *             If invalid user input is provided
	 */
	@Override
	public void counterIncrement(int counterNo, int counterValue) {
		int i = 2 % 2;
		customModules.getLogger()
				.log(ILogger.LogLevel.DEBUG, "Ultralight EV1",
						new StringBuilder("CounterIncrement ParameterCounter No: ").append(counterNo)
								.append("Value: ").append(counterValue).toString());
		if (counterNo >= 0) {
			int i2 = flowState + 103;
			flowCounter = i2 % 128;
			if (i2 % 2 != 0) {
			}
			if (counterNo < 3) {
				// Zero is rejected as well as negative values, so only increments of 1 or more
				// reach the tag.
				if (counterValue <= 0) {
					throw new UsageException("The Counter Value should not be negative");
				}
				// big-endian int to 3-byte little-endian value
				byte[] decodeValue = ByteBuffer.allocate(4).putInt(counterValue).array();
				decodeValue[0] = decodeValue[3];
				decodeValue[3] = 0;
				byte b = decodeValue[1];
				decodeValue[1] = decodeValue[2];
				decodeValue[2] = b;
				// Command 0xA5 is sent with the counter number followed by the four reordered
				// bytes. Any reply is ignored.
				customModules.getTransceive()
						.apduExchange(CustomModules.getUtility()
								.append((byte) 0xA5, (byte) counterNo, new byte[][]{decodeValue}));
				int i4 = flowCounter + 31;
				flowState = i4 % 128;
				if (i4 % 2 == 0) {
					try {
						int length = ((Object[]) null).length;
					} catch (Throwable e) {
						throw e;
					}
				}
				return;
			}
		}
		throw new UsageException("Invalid Counter Number!");
	}

	/**
	 * This method is used to check tearing event is occured or not for given
	 * counter No.
	 *
	 * @param counterNo
	 *            counter no to check
	 *
	 * @return true if event is occured
	 * @throws UsageException
	 *             If invalid user input is provided
	 */
	@Override
	public boolean checkTearingEvent(int counterNo) {
		int i = 2 % 2;
		customModules.getLogger()
				.log(ILogger.LogLevel.DEBUG, "Ultralight EV1",
						"checkTearingEvent PARAMETERSCounter No: ".concat(String.valueOf(counterNo)));
		if (counterNo >= 0) {
			int i2 = flowCounter + 83;
			flowState = i2 % 128;
			if (i2 % 2 == 0) {
			}
			if (counterNo < 3) {
				// Command 0x3E with the counter number is sent. A first reply byte equal to -67
				// (0xBD as a signed byte) returns false, and any other value returns true. An
				// empty reply would throw ArrayIndexOutOfBoundsException.
				if (customModules.getTransceive()
						.apduExchange(CustomModules.getUtility()
								.append((byte) 0x3E, (byte) counterNo))[0] != -67) {
					int i4 = flowState + 17;
					flowCounter = i4 % 128;
					if (i4 % 2 != 0) {
					}
					int i6 = flowCounter + 105;
					flowState = i6 % 128;
					if (i6 % 2 == 0) {
						try {
							int i7 = 9 / 0;
						} catch (Throwable e) {
							throw e;
						}
					}
					return true;
				}
				return false;
			}
		}
		throw new UsageException("Invalid Counter Number!");
	}

	/**
	 * This method is used to authenticate the password
	 *
	 * @param password
	 *            data to authenticate the password ( should be of 4 bytes)
	 *
	 * @return response of the card, or null if the authentication fails
	 */
	@Override
	public byte[] authenticatePwd(byte[] password) {
		int i = 2 % 2;
		byte[] response;
		// Every Exception in this block is caught, logged and turned into a null return. That
		// includes the wrong-length UsageException and a NullPointerException for a null password.
		try {
			customModules.getLogger()
					.log(ILogger.LogLevel.DEBUG, "Ultralight EV1",
							"authenticatePwd PARAMETERS: password: ****");
			if (password.length != 4) {
				throw new UsageException("The password length should be four");
			}
			// Command 0x1B is sent followed by the four password bytes, and the card's reply is
			// returned unchanged.
			response = customModules.getTransceive().apduExchange(CustomModules.getUtility()
					.append((byte) 0x1B, password));
			customModules.getLogger()
					.log(ILogger.LogLevel.DEBUG, "Ultralight EV1",
							new StringBuilder("authenticatePwd RESULT: response").append(CustomModules.getUtility()
									.dumpBytes(response)).toString());
			// The license counter is incremented only after the exchange returns without throwing.
			LicenseManager.incrementCounter();
		} catch (Exception e) {
			customModules.getLogger().log(ILogger.LogLevel.ERROR, "Ultralight EV1", e.getMessage());
			return null;
		}
		int i2 = flowState + 119;
		flowCounter = i2 % 128;
		if (i2 % 2 != 0) {
		}
		return response;
	}

	/**
	 * This method is used to program the pwd for MFULevel1.
	 *
	 * @param password
	 *            password of 4 bytes
	 *
	 * @throws UsageException
	 *             If invalid user input is provided
	 */
	@Override
	public void programPwd(byte[] password) {
		int i = 2 % 2;
		int i2 = flowState + 89;
		flowCounter = i2 % 128;
		customModules.getLogger()
				.log(ILogger.LogLevel.DEBUG, "Ultralight EV1",
						"programPwd PARAMETERS: ".concat(String.valueOf(password)));
		if (password.length != (i2 % 2 == 0 ? 4 : 3)) {
			throw new UsageException("The password length should be Four");
		}
		// The password goes to passwordConfigPage + 2 with WRITE (0xA2): page 18 on MF0UL11 and
		// page 39 on MF0UL21. Any other card type returns without sending anything.
		switch (cardType) {
			case UltralightEV1_11:
				customModules.getTransceive()
						.apduExchange(CustomModules.getUtility()
								.append((byte) 0xA2, (byte) 18, new byte[][]{password}));
				return;
			case UltralightEV1_21:
				customModules.getTransceive()
						.apduExchange(CustomModules.getUtility()
								.append((byte) 0xA2, (byte) 39, new byte[][]{password}));
				int i3 = flowCounter + 7;
				flowState = i3 % 128;
				if (i3 % 2 == 0) {
					try {
						int i5 = 73 / 0;
					} catch (Throwable e) {
						throw e;
					}
				}
				return;
			default:
				return;
		}
	}

	/**
	 * This method is used to program the pack(response) for type MFULevel1.
	 *
	 * @param pack
	 *            pack (response) of 2 bytes
	 *
	 * @throws UsageException
	 *             If invalid user input is provided
	 */
	@Override
	public void programPack(byte[] pack) {
		int i = 2 % 2;
		int i2 = flowCounter + 55;
		flowState = i2 % 128;
		if (i2 % 2 == 0) {
		}
		customModules.getLogger()
				.log(ILogger.LogLevel.DEBUG, "Ultralight EV1", "programPack PARAMETERS: ".concat(String.valueOf(pack)));
		if (pack.length == 2) {
			// The two pack bytes are padded with two zero bytes to fill a 4-byte page; for example
			// {p0, p1} is sent as {p0, p1, 0, 0}.
			byte[] bArr = new byte[4];
			System.arraycopy(pack, 0, bArr, 0, pack.length);
			// The pack goes to passwordConfigPage + 3: page 19 on MF0UL11 and page 40 on MF0UL21.
			switch (cardType) {
				case UltralightEV1_11:
					customModules.getTransceive()
							.apduExchange(CustomModules.getUtility()
									.append((byte) 0xA2, (byte) 19, new byte[][]{bArr}));
					int i4 = flowCounter + 31;
					flowState = i4 % 128;
					if (i4 % 2 == 0) {
					}
					return;
				case UltralightEV1_21:
					customModules.getTransceive()
							.apduExchange(CustomModules.getUtility()
									.append((byte) 0xA2, (byte) 40, new byte[][]{bArr}));
					int i5 = flowCounter + 81;
					flowState = i5 % 128;
					if (i5 % 2 == 0) {
						try {
							int length = ((Object[]) null).length;
						} catch (Throwable e) {
							throw e;
						}
					}
					return;
				default:
					return;
			}
		} else {
			throw new UsageException("The pack(response) length should be Two");
		}
	}

	/**
	 * <p>This method can be used to enable the password protection for one or more pages starting from given page number</P>
	 *
	 * @param enableOrDisable
	 *            true to enable, false to disable
	 *
	 * @param mFromPageAddress
	 *            page address from which password protection to be enabled
	 */
	@Override
	public void enablePasswordProtection(boolean enableOrDisable, int mFromPageAddress) {
		int i = 2 % 2;
		if (mFromPageAddress >= 0 && mFromPageAddress <= 255) {
			// The configuration page is read from the tag only once per instance. Later calls,
			// including setNegativePwdLimit, work on the cached copy.
			if (passwordConfigData == null) {
				int i2 = flowCounter + 51;
				flowState = i2 % 128;
				if (i2 % 2 == 0) {
				}
				passwordConfigData = readPage(passwordConfigPage);
			}
			byte[] copy = Arrays.copyOfRange(passwordConfigData, 0, passwordConfigData.length);
			// Byte 3 of the first configuration page receives the start page. This page is written
			// before the enable flag is handled, so it is already changed on the tag even if the
			// second write fails.
			copy[3] = (byte) (mFromPageAddress & 255);
			writeConfigPage(passwordConfigPage, Arrays.copyOfRange(copy, 0, 4));
			if (enableOrDisable) {
				// Enabling sets bit 7 of byte 4 and keeps the other bits. Disabling zeroes the
				// whole byte, which also clears the limit bits written by setNegativePwdLimit.
				copy[4] = (byte) (copy[4] | 128);
				int i3 = flowCounter + 77;
				flowState = i3 % 128;
				if (i3 % 2 == 0) {
					int i4 = 5 >>> 2;
				} else {
					int i4 = 2 % 2;
				}
			} else {
				copy[4] = 0;
			}
			// Bytes 4..7 of the cache go to the following page. The cache is replaced only after
			// both writes return.
			writeConfigPage(passwordConfigPage + 1, Arrays.copyOfRange(copy, 4, 8));
			passwordConfigData = copy;
			return;
		}
		throw new UsageException("mFromPageAddress is Invalid , acceptable values are from 00h to FFh");
	}

	/**
	 * This method is used to read signature of the given UID, Using elliptic
	 * curve cryptography
	 *
	 * @return value of the signature
	 */
	@Override
	public byte[] readSignature() {
		int i = 2 % 2;
		int i2 = flowState + 59;
		flowCounter = i2 % 128;
		if (i2 % 2 != 0) {
		}
		customModules.getLogger()
				.log(ILogger.LogLevel.DEBUG, "Ultralight EV1", "READ SIGNATURE");
		// READ_SIG (0x3C) is sent with address 0, and the raw reply is returned without any length
		// check.
		byte[] apduExchange = customModules.getTransceive().apduExchange(CustomModules.getUtility()
				.append((byte) 0x3C, (byte) 0));
		int i3 = flowState + 45;
		flowCounter = i3 % 128;
		if (i3 % 2 != 0) {
			try {
				((UltralightEV1) null).superHashCode();
			} catch (Throwable e) {
				throw e;
			}
		}
		return apduExchange;
	}

	/**
	 * This method is used to get manufacturing data of the card
	 *
	 * @return Manufacturing details
	 */
	@Override
	public byte[] getVersion() {
		int i = 2 % 2;
		int i2 = flowState + 109;
		flowCounter = i2 % 128;
		if (i2 % 2 != 0) {
		}
		customModules.getLogger()
				.log(ILogger.LogLevel.DEBUG, "Ultralight EV1", "GET VERSION");
		// GET_VERSION is the single byte 0x60. The constructor, getTotalMemory and getUserMemory
		// all compare its raw reply with the stored version arrays.
		byte[] apduExchange = customModules.getTransceive().apduExchange(new byte[]{0x60});
		int i3 = flowState + 83;
		flowCounter = i3 % 128;
		if (i3 % 2 != 0) {
		}
		return apduExchange;
	}

	/**
	 * <p>This method can be used to read the multiple pages from the tag </p>
	 *
	 * @param startPage
	 *            starting page number
	 *
	 * @param endPage
	 *            ending page number
	 *
	 * @return array of pages read in a byte array
	 *
	 * @throws UsageException
	 *             If invalid user input is provided
	 */
	@Override
	public byte[] fastRead(int startPage, int endPage) {
		int i = 2 % 2;
		customModules.getLogger()
				.log(ILogger.LogLevel.DEBUG, "Ultralight EV1",
						new StringBuilder("fastRead PARAMETERSstartPage: ").append(startPage)
								.append("endPage: ").append(endPage).toString());
		// Both page numbers must pass isValidReadPage, or UsageException is thrown before any
		// command is sent.
		if (isValidReadPage(startPage)) {
			int i2 = flowState + 73;
			flowCounter = i2 % 128;
			boolean validEndPage = isValidReadPage(endPage);
			if (i2 % 2 != 0) {
				try {
					int length = ((Object[]) null).length;
				} catch (Throwable e) {
					throw e;
				}
			}
			if (!validEndPage) {
				throw new UsageException("Invalid Page Number");
			}
		} else {
			throw new UsageException("Invalid Page Number");
		}
		// FAST_READ (0x3A) is sent with the start and end page, each cast to a byte. The reply is
		// returned as received.
		byte[] apduExchange = customModules.getTransceive().apduExchange(new byte[]{0x3A, (byte) startPage, (byte) endPage});
		int i3 = flowCounter + 9;
		flowState = i3 % 128;
		if (i3 % 2 == 0) {
			try {
				((UltralightEV1) null).superHashCode();
			} catch (Throwable e) {
				throw e;
			}
		}
		return apduExchange;
	}

	/**
	 * <p>This method is used to verify card's signature if card supports, Read Signature commnad.</p>
	 *
	 * @return true if the signature of the card is verified with NXP Public key, else returns false
	 */
	@Override
	public boolean doOriginalityCheck() {
		int i = 2 % 2;
		customModules.getLogger()
				.log(ILogger.LogLevel.DEBUG, "Ultralight EV1", "doOriginalityCheck...");
		boolean z = false;
		String decodeString;
		// The signature and the UID are both fetched from the card and passed to the secp128 ECDSA
		// verifier. Only a true result from the verifier makes the method return true.
		try {
			byte[] readSignature = readSignature();
			byte[] uid = getUID();
			boolean verifySignature = customModules.getCrypto().getECDSASecp128CryptoGram()
					.verifySignature(decodeString("").intern(), readSignature, uid);
			if (verifySignature) {
				int i2 = flowState + 109;
				flowCounter = i2 % 128;
				if (i2 % 2 != 0) {
				}
				decodeString = "signature verified with NXP Public key";
				z = true;
				int i4 = flowState + 43;
				flowCounter = i4 % 128;
				if (i4 % 2 != 0) {
				}
				int i5 = 2 % 2;
			} else {
				decodeString = "Signature can't verified";
			}
		} catch (NxpNfcLibException e) {
			decodeString = "Tag does not support Read Signature command";
		}
		customModules.getLogger()
				.log(ILogger.LogLevel.DEBUG, "Ultralight EV1",
						"doOriginalityCheck RESULT: verified".concat(String.valueOf(decodeString)));
		return z;
	}

	@Override
	public int getTotalMemory() {
		int i = 2 % 2;
		int i3 = flowCounter + 103;
		flowState = i3 % 128;
		if (i3 % 2 == 0) {
			// The tag is queried again rather than reading cardType, so the answer reflects
			// whatever card is on the reader now.
			boolean equals = Arrays.equals(customModules.getTransceive().apduExchange(new byte[]{0x60}), version11);
			try {
				int i4 = 24 / 0;
			} catch (Throwable e) {
				throw e;
			}
			if (equals) {
				return 80;
			}
		} else if (Arrays.equals(customModules.getTransceive().apduExchange(new byte[]{0x60}), version11)) {
			// An answer equal to version11 gives 80 bytes; any other answer, including an unknown
			// one, gives the MF0UL21 size of 164.
			return 80;
		}
		int i5 = flowCounter + 17;
		flowState = i5 % 128;
		if (i5 % 2 == 0) {
		}
		int i6 = 2 % 2;
		return 164;
	}

	@Override
	public int getUserMemory() {
		int i = 2 % 2;
		// User memory is derived from the user page ranges: pages 4..15 give 12 × 4 = 48 bytes,
		// and pages 4..35 give 32 × 4 = 128 bytes.
		if (Arrays.equals(customModules.getTransceive().apduExchange(new byte[]{0x60}), version11)) {
			int i2 = flowState + 55;
			flowCounter = i2 % 128;
			if (i2 % 2 != 0) {
				return 15;
			}
			return 48;
		}
		int i4 = flowCounter + 69;
		flowState = i4 % 128;
		if (i4 % 2 == 0) {
		}
		int i5 = 2 % 2;
		return 128;
	}

	@Override
	public void makeCardReadOnly() {
		int i = 2 % 2;
		int i2 = flowState + 125;
		flowCounter = i2 % 128;
		if (i2 % 2 != 0) {
		}
		customModules.getLogger()
				.log(ILogger.LogLevel.DEBUG, "Ultralight EV1", "Making Card Read Only :");
		// cachedConfigBytes comes from the parent class and is filled from page 2 only while it is
		// null.
		if (cachedConfigBytes == null) {
			cachedConfigBytes = readPage(2);
		}
		byte[] copy = Arrays.copyOfRange(cachedConfigBytes, 0, cachedConfigBytes.length);
		// ORing 248 (0xF8) into byte 2 and 255 into byte 3 sets every static lock bit except the
		// low three of byte 2. Bits already set stay set.
		copy[2] = (byte) (copy[2] | 248);
		copy[3] = (byte) (copy[3] | 255);
		writeConfigPage(2, Arrays.copyOfRange(copy, 0, 4));
		cachedConfigBytes = copy;
		// Only MF0UL21 has the lock bytes at page 0x24, so MF0UL11 stops after the page 2 write.
		if (cardType == CardType.UltralightEV1_21) {
			int i4 = flowCounter + 35;
			flowState = i4 % 128;
			if (i4 % 2 == 0) {
			}
			if (auxConfigData == null) {
				int i5 = flowState + 45;
				flowCounter = i5 % 128;
				if (i5 % 2 != 0) {
					auxConfigData = readPage(auxConfigPage);
					try {
						int i6 = 11 / 0;
					} catch (Throwable e) {
						throw e;
					}
				} else {
					auxConfigData = readPage(auxConfigPage);
				}
			}
			byte[] copy2 = Arrays.copyOfRange(auxConfigData, 0, auxConfigData.length);
			// ORing 255 into byte 0 and 243 (0xF3) into byte 1 sets every dynamic lock bit of byte
			// 0 and all of byte 1 except bits 2 and 3.
			copy2[0] = (byte) (255 | copy2[0]);
			copy2[1] = (byte) (243 | copy2[1]);
			// A failure writing page 0x24 is only logged, and the method goes on to log success.
			// In that case auxConfigData keeps its previous value.
			try {
				writeConfigPage(auxConfigPage, Arrays.copyOfRange(copy2, 0, 4));
				auxConfigData = copy2;
			} catch (NxpNfcLibException e) {
				customModules.getLogger()
						.log(ILogger.LogLevel.DEBUG, "Ultralight EV1", e.getMessage(), e);
			}
		}
		customModules.getLogger()
				.log(ILogger.LogLevel.DEBUG, "Ultralight EV1", "write RESULT: SUCCESS true");
		customModules.getLogger()
				.log(ILogger.LogLevel.DEBUG, "Ultralight EV1", "lockPage RESULTSUCCESS");
	}

	public static byte[] getUltralightEV1Version_11() {
		int i = 2 % 2;
		byte[] bArr;
		int i2 = flowState + 19;
		flowCounter = i2 % 128;
		// The static array itself is returned, so a caller gets the same instance the constructor
		// and getTotalMemory compare against.
		bArr = version11;
		if (i2 % 2 != 0) {
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
		int i3 = flowState + 23;
		flowCounter = i3 % 128;
		if (i3 % 2 != 0) {
		}
		return bArr;
	}

	public static byte[] getUltralightEV1Version_21() {
		int i = 2 % 2;
		int i2 = flowState + 73;
		flowCounter = i2 % 128;
		if (i2 % 2 != 0) {
		}
		// Like the MF0UL11 accessor, this returns the shared static array rather than a new one.
		byte[] bArr = version21;
		int i3 = flowCounter + 65;
		flowState = i3 % 128;
		if (i3 % 2 == 0) {
		}
		return bArr;
	}

	@Override
	public void disableLockingAndConfiguration() {
		int i = 2 % 2;
		int i2 = flowState + 73;
		flowCounter = i2 % 128;
		if (i2 % 2 != 0) {
		}
		// Static and capability-container block locks are set first, then the dynamic block locks,
		// and the configuration lock last.
		lockBlockingOfAllStaticPagesAndCCPage();
		lockBlockingOfAllDynamicPages();
		lockTheConfiguration();
		int i3 = flowCounter + 19;
		flowState = i3 % 128;
		if (i3 % 2 == 0) {
		}
	}

	@Override
	public void lockBlockingOfAllDynamicPages() {
		int i = 2 % 2;
		int i2 = flowState + 101;
		flowCounter = i2 % 128;
		if (i2 % 2 != 0) {
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
		// MF0UL11 has no dynamic lock page, so the call returns without sending anything.
		if (cardType != CardType.UltralightEV1_21) {
			return;
		}
		byte[] ev1PageData = readPage(36);
		byte[] ev1PageData2 = Arrays.copyOfRange(ev1PageData, 0, ev1PageData.length);
		// 31 (0x1F) sets bits 0..4 of byte 2, the five block-lock bits that lockBlockOfPage sets
		// one at a time. Page 36 is read fresh, and auxConfigData is left unchanged.
		ev1PageData2[2] = (byte) (ev1PageData2[2] | 31);
		writeConfigPage(36, Arrays.copyOfRange(ev1PageData2, 0, 4));
		int i6 = flowCounter + 5;
		flowState = i6 % 128;
		if (i6 % 2 == 0) {
		}
		int i7 = 2 % 2;
	}

	@Override
	public void lockTheConfiguration() {
		int i = 2 % 2;
		int i2 = flowCounter + 49;
		flowState = i2 % 128;
		if (i2 % 2 == 0) {
		}
		// The second configuration page is read fresh from the tag.
		byte[] readPage = readPage(passwordConfigPage + 1);
		byte[] copy = Arrays.copyOfRange(readPage, 0, readPage.length);
		// Bit 6 (0x40) of byte 0 is ORed in, keeping the other bits. passwordConfigData is not
		// updated, so a later cached write of bytes 4..7 starts from the cached byte, not from
		// this one.
		copy[0] = (byte) (copy[0] | 64);
		// The cast to byte keeps the page number unchanged for both layouts (0x11 and 0x26).
		writeConfigPage((byte) (passwordConfigPage + 1), Arrays.copyOfRange(copy, 0, 4));
		int i3 = flowState + 81;
		flowCounter = i3 % 128;
		if (i3 % 2 != 0) {
		}
	}

	@Override
	public void setNegativePwdLimit(byte limit) {
		int i = 2 % 2;
		// Only limits 0..7 are accepted, because the value must fit the low three bits of byte 4.
		if (limit >= 0) {
			int i3 = flowState + 13;
			flowCounter = i3 % 128;
			if (i3 % 2 != 0) {
			}
			if (!(limit > 7)) {
				if (passwordConfigData == null) {
					int i5 = flowState + 21;
					flowCounter = i5 % 128;
					if (i5 % 2 != 0) {
					}
					passwordConfigData = readPage(passwordConfigPage);
				}
				byte[] copy = Arrays.copyOfRange(passwordConfigData, 0, passwordConfigData.length);
				// The upper five bits of byte 4 are kept and the low three are replaced. For
				// example, a cached 0x80 with limit 5 becomes 0x85.
				copy[4] = (byte) ((copy[4] & 0xF8) | limit);
				// Only bytes 4..7 are written back, to passwordConfigPage + 1, and the cache is
				// updated after the write returns.
				writeConfigPage(passwordConfigPage + 1, Arrays.copyOfRange(copy, 4, 8));
				passwordConfigData = copy;
				return;
			}
		}
		throw new UsageException("limit is Invalid , acceptable values are from 00h to 07h");
	}

	static void initDecodeKey() {
		decodeKey = -6560292850310613693L;
	}

	// Decodes an obfuscated string literal.
	private static String decodeString(String str) {
		int i = 2 % 2;
		int i2 = flowState + 125;
		flowCounter = i2 % 128;
		if (i2 % 2 != 0) {
			try {
				int i3 = 37 / 0;
			} catch (Throwable e) {
				throw e;
			}
		}
		char[] cArr = null;
		if (str != null) {
			cArr = str.toCharArray();
			int i4 = 2 % 2;
		}
		char key = cArr[0];
		char[] cArr2 = new char[cArr.length - 1];
		int index = 1;
		while (index < cArr.length) {
			int i5 = flowState + 69;
			flowCounter = i5 % 128;
			if (i5 % 2 != 0) {
				cArr2[index * 1] = (char) (int) ((cArr[index] ^ index - key) + decodeKey);
				index += 103;
				continue;
			}
			cArr2[index - 1] = (char) (int) (cArr[index] ^ index * key ^ decodeKey);
			index++;
		}
		return new String(cArr2);
	}

	private int superHashCode() {
		return super.hashCode();
	}
}
