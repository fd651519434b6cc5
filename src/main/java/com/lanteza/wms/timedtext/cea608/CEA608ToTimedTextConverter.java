package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Converts CEA-608 byte pairs to timed text entries.
 *
 * @see CEA608DisplayMemory
 *
 */
public class CEA608ToTimedTextConverter implements ICEA608TimedTextParserErrorHandler{
		
	private static final Class<CEA608ToTimedTextConverter> loggerClass = CEA608ToTimedTextConverter.class;

	private ICEA608TimedTextParserErrorHandler parserErrorHandler = this;
	private boolean warningLoggingEnabled = true;
	private boolean errorLoggingEnabled = true;
	private boolean debugVerboseParsing = false;
	private boolean skipParityWarnings = false;
	
	// enabled state per caption field
	private boolean[] fieldEnabled = { true, true, false, false };
	
	/**
	 * CEA608ToTimedTextSingleFieldConverter class which converts command pairs for a caption field
	 * @see CEA608ToTimedTextConverter
	 */
	class CEA608ToTimedTextSingleFieldConverter {

		// owning converter that receives parser notifications
		private CEA608ToTimedTextConverter converter;

		// caption field handled by this converter
		private short channel;
			
		// enable verbose debug logging
		private boolean debugVerboseParsing = false;
		// skip parity/odd parity checks 
		private boolean skipParityWarnings = false;
		
		// last command 
		private short lastCommand;

		// Caption modes
			//  0 = none
			//  1 = pop-on
			//  2 = roll-up 2 rows
			//  3 = roll-up 3 rows
			//  4 = roll-up 4 rows
			//  5 = paint-on (direct captioning)
			//  6 = text service
			//  7 = interactive television 
			//  8 = extended data service
		
		// current loading mode
		private int captionMode = 0;
		
		// caption channel of the last control code
		private short currentChannel = 0;
		
		// display memory is of CEA608DisplayMemory type
		private CEA608DisplayMemory[] displayMemories;
		private CEA608DisplayMemory[] bufferMemories; // used temporarily to load caption text

		// pending captions
		private ArrayList<TimedTextEntry> pendingCaptions = new ArrayList<TimedTextEntry>();
		
		// pending xds data
		private XDSCommand currentXDSCommand = null;
		private ArrayList<XDSCommand> pendingXDSCommands = new ArrayList<XDSCommand>();

		// saving current caption mode to switch back and forth from xds mode
		private int savedCaptionMode = 0;

		// timing of the current caption
		protected long currentTime = 0;
		protected long currentStartTime = -1;
		private long lastDrawTime = -1;
		private long lastEventTime = -1;

		// xds commands in progress by command type
		private HashMap<Short,XDSCommand> xdsCommandsByType = new HashMap<Short,XDSCommand>();
		
		// parse xds packets
		private boolean xdsParsingEnabled = false;
		
		// per-channel enabled flags
		private boolean[] channelEnabled = { true, true };
		// per-channel active flags
		private boolean[] channelActive = { true, true };	
		// set once a parser warning or error was sent, reset on mode changes
		private boolean parserWarningSent = false;
		
	    /**
	     * Create CEA608ToTimedTextSingleFieldConverter object for a specific caption field
	     */		
		public CEA608ToTimedTextSingleFieldConverter(short channel, CEA608ToTimedTextConverter converter) {
	    	this.converter = converter;
			this.channel = channel;
			displayMemories = new CEA608DisplayMemory[2];
			displayMemories[0] = new CEA608DisplayMemory((short)0, this);
			displayMemories[1] = new CEA608DisplayMemory((short)1, this);
			bufferMemories = new CEA608DisplayMemory[2];
			bufferMemories[0] = new CEA608DisplayMemory((short)0, this);
			bufferMemories[1] = new CEA608DisplayMemory((short)1, this);
		}
		
		public void setXDSParsingEnabled(boolean xdsParsingEnabled) {
			this.xdsParsingEnabled = xdsParsingEnabled;
		}
		
		public boolean isXDSParsingEnabled() {
			return xdsParsingEnabled;
		}
		
	    /**
		* Checks if converter is configured to log more detailed information
		* @return boolean
	    */
		public boolean isDebugVerboseParsing() {
			return debugVerboseParsing;
		}

	    /**
		* Sets converter to log more detailed information
		* @param debugVerboseParsing	logging enabled
		*
	    */
		public void setDebugVerboseParsing(boolean debugVerboseParsing) {
			this.debugVerboseParsing = debugVerboseParsing;
		}

	    /**
		* Returns converter parity/odd check configuration
		* @return boolean
	    */
		public boolean isSkipParityWarnings() {
			return skipParityWarnings;
		}

	    /**
		* Sets converter check for data parity
		* @param skipParityWarnings	skip parity/odd check
		*
	    */
		public void setSkipParityWarnings(boolean skipParityWarnings) {
			this.skipParityWarnings = skipParityWarnings;
		}

	    /**
		* Processes timed text cea608 command set for a specific caption field
		* @param tt	TimedTextCEA608 object containing cea608 command byte pairs
		*
	    */
		public void processNext(TimedTextCEA608 tt) {
			currentTime = tt.getStartTime();
			if (currentStartTime == -1)
				currentStartTime = currentTime;
			for (CEA608Command command : tt.ccCommands) {
				if (command.field == channel)
					parseCommand(command);
			}
		}
	
	    /**
		* Flush any cea608 captions not terminated by EOC/CR control code
		*
	    */
		public void flush() {
			if (isRollUpMode() == true) {
				if (bufferMemories[0] != null && bufferMemories[0].hasCharacters() == true)
					flushMemory((short)0);
				if (bufferMemories[1] != null && bufferMemories[1].hasCharacters() == true)
					flushMemory((short)1);
			}
			else {
				if (displayMemories[0] != null && displayMemories[0].hasCharacters() == true)
					handleControlCodeEOC(new CEA608Command(channel, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[0]));
				if (displayMemories[1] != null && displayMemories[1].hasCharacters() == true)
					handleControlCodeEOC(new CEA608Command(channel, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[1]));
			}
		}

	    /**
		* Check if cea608 text command set contain any pending captions to process
		* @return boolean
		*
	    */
		public boolean hasPendingCaption() {
			synchronized (pendingCaptions) {
				if (pendingCaptions != null && pendingCaptions.isEmpty() == false)
					return true;
			} 
			return false;
		}
	
	    /**
		* Get timed text entries from cea608 text command set
		* @return ArrayList<TimedTextEntry>
		*
	    */
		public ArrayList<TimedTextEntry> getPendingCaptions() {
			ArrayList<TimedTextEntry> list = new ArrayList<TimedTextEntry>();
			if (hasPendingCaption()) {
				synchronized (pendingCaptions) {				
					list.addAll(pendingCaptions);
					pendingCaptions.clear();
				}
			}
			return list;
		}

	    /**
		* Check if cea608 text command set contain any pending XDS commands to process
		* @return boolean
		*
	    */
		public boolean hasPendingXDSData() {
			synchronized (pendingXDSCommands) {
				if (pendingXDSCommands != null && pendingXDSCommands.isEmpty() == false)
					return true;
			} 
			return false;
		}
	
	    /**
		* Get list of XDS commands from cea608 text command set
		* @return ArrayList<XDSCommand>
		*
	    */
		public ArrayList<XDSCommand> getPendingXDSData() {
			ArrayList<XDSCommand> list = new ArrayList<XDSCommand>();
			if (hasPendingXDSData()) {
				synchronized (pendingXDSCommands) {				
					list.addAll(pendingXDSCommands);
					pendingXDSCommands.clear();
				}
			}
			return list;
		}

		//
		//
		// caption processing and xds
		//
		
		
	    /**
		* Parse text caption command set for a specific field
		* @param ccCommand	individual command set
		* @return boolean
		*
	    */
		protected boolean parseCommand(CEA608Command ccCommand) {

			short command = ccCommand.command;
			
			if (verifyParity(ccCommand) == false)
				return false;
				
			byte hi = (byte) ((command & 0x7f00) >> 8);
			byte lo = (byte) ((command & 0x7f));
			short field = ccCommand.field;

			// extended data service byte pairs
			if (isXDSControlByte(hi, lo)) {
				if (parseXDSControlCode(ccCommand) == true) {
					return true;
				}
				notifyParserWarning(String.format(Base64.subSequence(104 - 11, ""), ccCommand));
				return true;
			}			
			// handle control characters
			else if (isControlByte(hi)) {
				// repeated control codes are only handled once
				if (command == lastCommand) {
					lastCommand = 0;
					return true;
				}
				currentChannel = ccCommand.getCCChannel();
				lastCommand = command;
				
				// midrow styling or control code
				if (parseMiscControl(ccCommand) == true)
					return true;
				// preamble styling or midrow/control
				else if (parsePreambleControl(ccCommand) == true)
					return true;
				else if (parseMidrowControl(ccCommand) == true)
					return true;
				
				// special or extended character
				else if (parseExtendedCharacterControl(ccCommand) == true)
					return true;
				// parse norpak cc legacy control codes
				else if (parseNorpakControl(ccCommand) == true)
					return true;
				// parse standard or cea608 control codes
				else if (parseControlCode(ccCommand) == true)
					return true; 				
				// anything not handle as a control code is an unhandled byte sequence
				else {
					handleUnhandledCommand(ccCommand);
					return true;
				}
			} 
			else {
				if (captionMode == 8) {
					// append data to xds command
					appendXDSBytes(ccCommand, hi, lo);
					return true;
				}
				else if (hi == 0 && lo == 0) {
					handleExtendedNullPadding(ccCommand);
					return true;
				}
				lastCommand = 0;
				// regular character bytes
				handleCharacterPair(ccCommand, hi, lo);
				return true;
			}
		}
		// handle drawing characters to display memory
		private final void handleCharacterPair(CEA608Command ccCommand, byte hi, byte lo) {
			Character hiChar = null;
			Character loChar = null;

			if (isSpecialByte(hi) == false) 
				hiChar = toCharacter(ccCommand, hi);

			loChar = toCharacter(ccCommand, lo);
			if (debugVerboseParsing)
				logCommand(ccCommand, String.format(Base64.subSequence(11 * 59, ""), hi, lo, hiChar!=null ? hiChar : "" , loChar!=null ? loChar : ""));
		}
		// append xds data bytes
		private final void appendXDSBytes(CEA608Command ccCommand, byte hi, byte lo) {
			if (debugVerboseParsing && xdsParsingEnabled)
				logCommand(ccCommand, String.format(JSON.lastIndexOf("", -25 - -17), hi, lo));
			if (currentXDSCommand==null)
				return;
			if (hi != 0)
				currentXDSCommand.add(hi); 
			if (lo != 0)
				currentXDSCommand.add(lo);
		}
		// convert byte to actual character
		private final Character toCharacter(CEA608Command ccCommand, byte hi) {
			if (hi > 0x1f) {
				if (hi <= 0x7f)
					return handleCharacter(ccCommand, hi);		
			}
			return null;
		}
		// no single byte is treated as special
		private final boolean isSpecialByte(byte hi) {
			return false;
		}
		// parse XDS packets
		protected boolean parseXDSControlCode(CEA608Command ccCommand) {
			byte hi = ccCommand.getHighByteNoParity();
			byte lo = ccCommand.getLowByteNoParity();
				
			if (hi == 0 && lo == 0) {
				handleExtendedNullPadding(ccCommand);
				return true;
			}
		
			handleXDSData(ccCommand, hi, lo);
			return true;
		}		

		// parse legacy norpak control codes
		protected boolean parseNorpakControl(CEA608Command command) {
			byte hi = (byte) (command.getHighByteNoParity() & 0x77); 
			byte lo = command.getLowByteNoParity(); 

			if (hi == 0x17) {
				if (lo >= 0x24 && lo <= 0x2a) {
					handleNorpakCommand(command);
					return true;
				}
			}
			return false;
		}
		// parse cea608 extended special and extended character  control code bytes
		protected boolean parseExtendedCharacterControl(CEA608Command command) {
			byte hi = (byte) (command.getHighByteNoParity() & 0x77); 
			byte lo = command.getLowByteNoParity(); 

			if (hi == 0x11 || hi == 0x12 || hi == 0x13) {
				// handle hi byte 0x11 and 0x19, 0x12, 0x1a, 0x13, 0x1b
				handleExtendedCharacter(command, lo);
				return true;
			}
			return false;
		}
		// parse midrow style or control 
		protected boolean parseMidrowControl(CEA608Command command) {
			boolean commandProcessed = false;
			byte hi = command.getHighByteNoParity();
			byte lo = command.getLowByteNoParity();

			if (hi == 0x11 || hi == 0x19) {
				if (lo >= 0x20 && lo <= 0x2f) {
					String commandString = "";
					switch (lo) {
						// white step
						case 0x20:
							commandString = Base64.subSequence(973 / 234, "");
							applyForegroundColor(command, 0xffffffff, false, false, commandString);
							commandProcessed = true;
							break;
						case 0x21:
							commandString = Base64.subSequence(635 / 150, "");
							applyForegroundColor(command, 0xffffffff, true, false, commandString);
							commandProcessed = true;
							break;
						// green step
						case 0x22:
							commandString = JSON.lastIndexOf("", 81 - 39);
							applyForegroundColor(command, 0xff00ff00, false, false, commandString);
							commandProcessed = true;
							break;
						case 0x23:
							commandString = JSON.lastIndexOf("", 29 * 5);
							applyForegroundColor(command, 0xff00ff00, true, false, commandString);
							commandProcessed = true;
							break;
						// blue step
						case 0x24:
							commandString = Base64.subSequence(5 + 21, "");
							applyForegroundColor(command, 0xff0000ff, false, false, commandString);
							commandProcessed = true;
							break;
						case 0x25:
							commandString = JSON.lastIndexOf("", 1137 / 213);
							applyForegroundColor(command, 0xff0000ff, true, false, commandString);
							commandProcessed = true;
							break;
						// cyan step
						case 0x26:
							commandString = JSON.lastIndexOf("", 366 / 73);
							applyForegroundColor(command, 0xff00ffff, false, false, commandString);
							commandProcessed = true;
							break;
						case 0x27:
							commandString = JSON.lastIndexOf("", 123 - 14);
							applyForegroundColor(command, 0xff00ffff, true, false, commandString);
							commandProcessed = true;
							break;
						// red step
						case 0x28:
							commandString = Base64.subSequence(358 / 57, "");
							applyForegroundColor(command, 0xffff0000, false, false, commandString);
							commandProcessed = true;
							break;
						case 0x29:
							commandString = JSON.lastIndexOf("", -46 - -54);
							applyForegroundColor(command, 0xffff0000, true, false, commandString);
							commandProcessed = true;
							break;
						// yellow step
						case 0x2a:
							commandString = Base64.subSequence(431 / 102, "");
							applyForegroundColor(command, 0xffffff00, false, false, commandString);
							commandProcessed = true;
							break;
						case 0x2b:
							commandString = Base64.subSequence(51 * 3, "");
							applyForegroundColor(command, 0xffffff00, true, false, commandString);
							commandProcessed = true;
							break;
						// magenta step
						case 0x2c:
							commandString = JSON.lastIndexOf("", 45 * 9);
							applyForegroundColor(command, 0xffff00ff, false, false, commandString);
							commandProcessed = true;
							break;
						case 0x2d:
							commandString = JSON.lastIndexOf("", 22 + 1);
							applyForegroundColor(command, 0xffff00ff, true, false, commandString);
							commandProcessed = true;
							break;
						// italics step
						case 0x2e:
							commandString = Base64.subSequence(1152 / 211, "");
							applyMidrowAttribute(command, false, true, commandString);
							commandProcessed = true;
							break;
						case 0x2f:
							commandString = Base64.subSequence(57 * 3, "");
							applyMidrowAttribute(command, true, true, commandString);
							commandProcessed = true;
							break;
						default:
							break;
					}					
				}
			}
			return commandProcessed;
		}
		// apply foreground color on 8 basic color midrows 
		private final void applyForegroundColor(CEA608Command command, long color, boolean isUnderline, boolean isItalics, String commandString) {
			
			String message = String.format(Base64.subSequence(-37 - -12, ""), commandString, color);
			if (debugVerboseParsing)
				logCommand(command, message);
			short channel = command.getCCChannel();
			displayMemories[channel].handleForegroundControl(color, isUnderline, isItalics);
		}
		// apply attribute (italics/underline) with default color
		private final void applyMidrowAttribute(CEA608Command command, boolean isUnderline, boolean isItalics, String commandString) {
			String message = commandString;
			if (debugVerboseParsing)
				logCommand(command, message);
			short channel = command.getCCChannel();
			displayMemories[channel].handleForegroundControl(-1L, isUnderline, isItalics);
		}
		// parse standard control codes
		protected boolean parseMiscControl(CEA608Command command) {
			byte hi = command.getHighByteNoParity();
			byte lo = command.getLowByteNoParity();

			// miscellaneous control codes
			if (hi == 0x14 || hi == 0x15 || hi == 0x1c || hi == 0x1d) {
				if (lo >= 0x20 && lo <= 0x2f) {
					switch (lo) {
						case 0x20:
							handleControlCodeRCL(command);
							return true;
						case 0x21:
							handleControlCodeBS(command);
							return true;
						case 0x22:
							handleControlCodeAOF(command);
							return true;
						case 0x23:
							handleControlCodeAON(command);
							return true;
						case 0x24:
							handleControlCodeDER(command);
							return true;
						case 0x25:
							handleControlCodeRU2(command);
							return true;
						case 0x26:
							handleControlCodeRU3(command);
							return true;
						case 0x27:
							handleControlCodeRU4(command);
							return true;
						case 0x28:
							handleControlCodeFON(command);
							return true;
						case 0x29:
							handleControlCodeRDC(command);
							return true;
						case 0x2a:
							handleControlCodeTR(command);
							return true;
						case 0x2b:
							handleControlCodeRTD(command);
							return true;
						case 0x2c:
							handleControlCodeEDM(command);
							return true;
						case 0x2d:
							handleControlCodeCR(command);
							return true;
						case 0x2e:
							handleControlCodeENM(command);
							return true;
						case 0x2f:
							handleControlCodeEOC(command);
							return true;
						default:
							return false;
					}
				}
			} 
			// tab offsets
			else if (hi == 0x17 || hi == 0x1f) {
				if (lo >= 0x21 && lo <= 0x23) {
				  	switch (lo) {
						case 0x21:
							handleControlCodeTO1(command);
							return true;
						case 0x22:
							handleControlCodeTO2(command);
							return true;
						case 0x23:
							handleControlCodeTO3(command);
							return true;
						default:
							return false;
					}
				}
			}
			return false;
		}

		// verify ccCommand does not contain parity or data errors
		protected boolean verifyParity(CEA608Command ccCommand) {
			short field = ccCommand.field;
			
			// no parity check in ITV or XDS mode
			if ((field <= 1 && captionMode == 7) || (field <= 1 && captionMode == 8))
				return true;

			if (skipParityWarnings)
				return true;
			
			boolean parity = ClosedCaptionCEA608Utils.checkParity(ccCommand.command);
			if (parity == false) {
				notifyParserWarning(String.format(JSON.lastIndexOf("", 123 - 27), ccCommand));
			}
			return parity;
		}
		// add processed cea608 text caption to pending caption list for timedtext sei generation
		private final void addPendingCaption(TimedTextEntry entry) {
			synchronized (pendingCaptions) {
				pendingCaptions.add(entry);
			}
			currentStartTime = currentTime;
		}
		//
		//
		// cea-608 command implementations
		//
		
		// parse cea608 standard character control code bytes		
		protected boolean parseControlCode(CEA608Command command) {

			short command8 = command.getCommandNoParity(); 
			byte hi = command.getHighByteNoParity(); 
			byte lo = command.getLowByteNoParity(); 

			// bit 3 of the high byte selects the control code table entry for the data channel
			int hi4 = (hi & 0x8) >> 3;
			
			boolean commandProcessed = false;

			String commandString = Base64.subSequence(357 / 108, "");
			if (command8 == ClosedCaptionCEA608Utils.CONTROLCODES_BWO[hi4]) {
				handleBackgroundControlCode(command, 0xffffffff, JSON.lastIndexOf("", 1089 / 210));
				commandProcessed = true;
			} else if (command8 == ClosedCaptionCEA608Utils.CONTROLCODES_BWS[hi4]) {
				handleBackgroundControlCode(command, 0x88ffffff, Base64.subSequence(14 + 40, ""));
				commandProcessed = true;
			} else if (command8 == ClosedCaptionCEA608Utils.CONTROLCODES_BGO[hi4]) {
				handleBackgroundControlCode(command, 0xff00ff00, Base64.subSequence(-46 - -31, ""));
				commandProcessed = true;
			} else if (command8 == ClosedCaptionCEA608Utils.CONTROLCODES_BGS[hi4]) {
				handleBackgroundControlCode(command, 0x8800ff00, Base64.subSequence(19 * 9, ""));
				commandProcessed = true;
			} else if (command8 == ClosedCaptionCEA608Utils.CONTROLCODES_BBO[hi4]) {
				handleBackgroundControlCode(command, 0xff0000ff, Base64.subSequence(-23 - 13, ""));
				commandProcessed = true;
			} else if (command8 == ClosedCaptionCEA608Utils.CONTROLCODES_BBS[hi4]) {
				handleBackgroundControlCode(command, 0x880000ff, JSON.lastIndexOf("", 87 + 15));
				commandProcessed = true;
			} else if (command8 == ClosedCaptionCEA608Utils.CONTROLCODES_BCO[hi4]) {
				handleBackgroundControlCode(command, 0xff00ffff, Base64.subSequence(947 / 216, ""));
				commandProcessed = true;
			} else if (command8 == ClosedCaptionCEA608Utils.CONTROLCODES_BCS[hi4]) {
				handleBackgroundControlCode(command, 0x8800ffff, JSON.lastIndexOf("", -62 - -29));
				commandProcessed = true;
			} else if (command8 == ClosedCaptionCEA608Utils.CONTROLCODES_BRO[hi4]) {
				handleBackgroundControlCode(command, 0xffff0000, Base64.subSequence(17 * 47, ""));
				commandProcessed = true;
			} else if (command8 == ClosedCaptionCEA608Utils.CONTROLCODES_BRS[hi4]) {
				handleBackgroundControlCode(command, 0x88ff0000, JSON.lastIndexOf("", 55 * 3));
				commandProcessed = true;
			} else if (command8 == ClosedCaptionCEA608Utils.CONTROLCODES_BYO[hi4]) {
				handleBackgroundControlCode(command, 0xffffff00, Base64.subSequence(26 + 41, ""));
				commandProcessed = true;
			} else if (command8 == ClosedCaptionCEA608Utils.CONTROLCODES_BYS[hi4]) {
				handleBackgroundControlCode(command, 0x88ffff00, Base64.subSequence(61 * 41, ""));
				commandProcessed = true;
			} else if (command8 == ClosedCaptionCEA608Utils.CONTROLCODES_BMO[hi4]) {
				handleBackgroundControlCode(command, 0xffff00ff, JSON.lastIndexOf("", 37 * 23));
				commandProcessed = true;
			} else if (command8 == ClosedCaptionCEA608Utils.CONTROLCODES_BMS[hi4]) {
				handleBackgroundControlCode(command, 0x88ff00ff, Base64.subSequence(50 + 14, ""));
				commandProcessed = true;
			} else if (command8 == ClosedCaptionCEA608Utils.CONTROLCODES_BAO[hi4]) {
				handleBackgroundControlCode(command, 0xff000000, Base64.subSequence(-53 - -11, ""));
				commandProcessed = true;
			} else if (command8 == ClosedCaptionCEA608Utils.CONTROLCODES_BAS[hi4]) {
				handleBackgroundControlCode(command, 0x88000000, JSON.lastIndexOf("", 23 * 43));
				commandProcessed = true;
			} else if (command8 == ClosedCaptionCEA608Utils.CONTROLCODES_BT[hi4]) {
				handleBackgroundControlCode(command, 0xffffff, JSON.lastIndexOf("", 43 * 19));
				commandProcessed = true;
			} else if (command8 == ClosedCaptionCEA608Utils.CONTROLCODES_FA[hi4]) {
				applyForegroundAttribute(command, 0xff000000, false, JSON.lastIndexOf("", 899 / 170));
				commandProcessed = true;
			} else if (command8 == ClosedCaptionCEA608Utils.CONTROLCODES_FAU[hi4]) {
				applyForegroundAttribute(command, 0xff000000, true, Base64.subSequence(-4 - 12, ""));
				handleControlCodeFAU(command);
				commandString = Base64.subSequence(21 * 63, "");
				commandProcessed = true;
			} else {
				lastCommand = 0;
			}
			
			return commandProcessed;
		}

		// parse cea608 pre-amble address and styling codes
		protected boolean parsePreambleControl(CEA608Command command) {

			// process preamble codes for row and indentation plus style type
			
			PreambleAddressCode preambleAddressCode = PreambleAddressCode.getPreambleAddressCode(command);

			boolean parsed = false;
			if (preambleAddressCode != null) {
				handlePreambleControl(command, preambleAddressCode);
				parsed = true;
			}
			
			return parsed;
		}
        
        // check for a given byte to indicate a control sequence
		private final boolean isControlByte(byte hi) {
			// control code values range from 0x10 to 0x1f
			if ((hi >= 0x10 && hi <= 0x1f)) {
				return true;
			}
			return false;
		}
        
        // check for a given byte to indicate a XDS control sequence
		private final boolean isXDSControlByte(byte hi, byte lo) {
			// xds control code values range from 0x01 to 0x0f
			if ((hi >= 0x01 && hi <= 0x0f)) {
				return true;
			}
			return false;
		}
		// report unhandled command sequence
		protected void handleUnhandledCommand(CEA608Command command) {
 			notifyParserError(String.format(JSON.lastIndexOf("", 107 + 46), command));
 		}
		// null padding is ignored
		protected void handleExtendedNullPadding(CEA608Command command) {
 		}
		// foreground black with underline
		protected void handleControlCodeFAU(CEA608Command command) {
			String commandString = JSON.lastIndexOf("", 37 * 47);
			if (debugVerboseParsing)
				logCommand(command, commandString);
			
			short channel = command.getCCChannel();
			displayMemories[channel].handleForegroundControl(0xff000000, true, false);
		}
		// apply background color
		protected void handleBackgroundControlCode(CEA608Command command, int color, String commandString) {
			
			String message = String.format(JSON.lastIndexOf("", 36 - 33), commandString, color);
			if (debugVerboseParsing)
				logCommand(command, message);
			short channel = command.getCCChannel();
			displayMemories[channel].handleBackgroundControl(color);
		}
		private final void applyForegroundAttribute(CEA608Command command, long color, boolean isUnderline, String commandString) {
			
			String message = String.format(JSON.lastIndexOf("", 937 / 252), commandString, color);
			if (debugVerboseParsing)
				logCommand(command, message);
			short channel = command.getCCChannel();
			displayMemories[channel].handleForegroundControl(color, isUnderline, false);
		}
		
		// handle offset 3 characters for tabbing within text
		protected void handleControlCodeTO3(CEA608Command command) {
			if (debugVerboseParsing)
				logCommand(command, Base64.subSequence(61 - -3, ""));
			handleTabOnActiveMemory(command, 3);
		}
		// handle offset 2 characters for tabbing within text
		protected void handleControlCodeTO2(CEA608Command command) {
			if (debugVerboseParsing)
				logCommand(command, Base64.subSequence(120 - 49, ""));
			handleTabOnActiveMemory(command, 2);
		}
		// handle offset 1 characters for tabbing within text
		protected void handleControlCodeTO1(CEA608Command command) {
			if (debugVerboseParsing)
				logCommand(command, JSON.lastIndexOf("", 100 + 88));
			handleTabOnActiveMemory(command, 1);
		}
		// handle rendering of caption once loading is completed
		protected void handleControlCodeEOC(CEA608Command command) {
			if (debugVerboseParsing)
				logCommand(command, Base64.subSequence(3 * 37, ""));

			short channel = command.getCCChannel();

			if (isRollUpMode()) {
				flushMemory(command.getCCChannel());
			}
			CEA608DisplayMemory newDisplayMemory = displayMemories[channel];
			displayMemories[channel] = bufferMemories[channel];
			bufferMemories[channel] = newDisplayMemory;
			
			if (captionMode == 1) {
				// pop-on: the swapped memory holds the caption to show
				String text = bufferMemories[channel].getCaption();
				if (text == null)
					text = "";
				TimedTextEntry entry = new TimedTextEntry(currentTime, currentTime, text); 
				if (bufferMemories[channel].getMinRow() != -1)
					entry.getProperties().put(JSON.lastIndexOf("", 33 + 101), bufferMemories[channel].getMinRow());
				if (bufferMemories[channel].getMaxRow() != -1)
					entry.getProperties().put(Base64.subSequence(53 * 41, ""), bufferMemories[channel].getMaxRow());
				if (bufferMemories[channel].getMinColumn() != -1)
					entry.getProperties().put(JSON.lastIndexOf("", 321 / 77), bufferMemories[channel].getMinColumn());
				if (bufferMemories[channel].getMaxColumn() != -1)
					entry.getProperties().put(JSON.lastIndexOf("", 15 * 43), bufferMemories[channel].getMaxColumn());
				addPendingCaption(entry);
			}
			// switch to pop-on loading when coming from another mode
			if (captionMode != 1) {
				resumeCaptionLoading(command);
			}
			captionMode = 1;
			parserWarningSent = false;
			currentStartTime = -1;
		}
		// erase non-displayed memory
		protected void handleControlCodeENM(CEA608Command command) {
			if (debugVerboseParsing)
				logCommand(command, JSON.lastIndexOf("", 119 - 52));
			short channel = command.getCCChannel();

			displayMemories[channel].clearDisplay();
		}
		// carriage return
		protected void handleControlCodeCR(CEA608Command command) {
			if (debugVerboseParsing)
				logCommand(command, Base64.subSequence(1703 / 247, ""));
			short channel = command.getCCChannel();

			CEA608DisplayMemory memory = bufferMemories[channel];
			
			String text = memory.getCaption();

			if (text == null)
				return;
			
			TimedTextEntry entry = new TimedTextEntry(currentStartTime, currentTime, text); 
			if (memory.getMinRow() != -1)
				entry.getProperties().put(Base64.subSequence(23 * 43, ""), memory.getMinRow());
			if (memory.getMaxRow() != -1)
				entry.getProperties().put(Base64.subSequence(90 + 76, ""), memory.getMaxRow());
			if (memory.getMinColumn() != -1)
				entry.getProperties().put(Base64.subSequence(11 * 3, ""), memory.getMinColumn());
			if (memory.getMaxColumn() != -1)
				entry.getProperties().put(Base64.subSequence(513 / 133, ""), memory.getMaxColumn());
			
			addPendingCaption(entry);
			memory.clearDisplay();
			memory.doCR();
			currentStartTime = currentTime;
			
		}
		// clear display memory
		protected void handleControlCodeEDM(CEA608Command command) {
			if (debugVerboseParsing)
				logCommand(command, Base64.subSequence(58 - -25, "") + captionMode);
			short channel = command.getCCChannel();

			boolean sendTimedOut = bufferMemories[channel].hasCharacters();
			
			if (isRollUpMode()) {
				if (sendTimedOut)
					flushMemory(command.getCCChannel());
			}
			else {
				// empty caption marks the end of the displayed caption
				if (captionMode == 0 || (captionMode == 1 && sendTimedOut && displayMemories[channel].hasCharacters() == false)) {
					long startTime = currentTime;
					long endTime = currentTime;
					TimedTextEntry entry = new TimedTextEntry(startTime, endTime, "");
					addPendingCaption(entry);
				}
			}
			bufferMemories[channel].clearDisplay();
		}
		// control to TT/ITV text mode
		protected void handleControlCodeRTD(CEA608Command command) {
			if (debugVerboseParsing)
				logCommand(command, Base64.subSequence(39 * 53, ""));
			if (channel == 1 && currentChannel == 1) {
				captionMode = 7;
				parserWarningSent = false;
			} else {
				captionMode = 6;
				parserWarningSent = false;
				short channel = command.getCCChannel();
				bufferMemories[channel].moveCursor(0, 0);
			}
		}
		// text restart
		protected void handleControlCodeTR(CEA608Command command) {
 			if (debugVerboseParsing)
 				logCommand(command, JSON.lastIndexOf("", 470 / 107));
 			if (currentChannel == 1) {
 				captionMode = 7;
				parserWarningSent = false;
 			} else {
 				captionMode = 6;
				parserWarningSent = false;
 				short channel = command.getCCChannel();
				  bufferMemories[channel].moveCursor(0, 0);
 			}
 		}
 		// resume direct captioning (paint-on)
 		protected void handleControlCodeRDC(CEA608Command command) {
 			if (debugVerboseParsing)
 				logCommand(command, Base64.subSequence(101 + 49, ""));
 			if (isRollUpMode())
 				flushMemory(command.getCCChannel());

			captionMode = 5;

			parserWarningSent = false;
			  
			short channel = command.getCCChannel();
 			
 			bufferMemories[channel].moveCursor(0, 0);
 			bufferMemories[channel].handleForegroundControl(-1L, false, false);
 			bufferMemories[channel].handleBackgroundControl(0xFF << 24);
 		}
 		// move current line to minimum number of lines in roll up mode
 		protected void handleControlCodeRU4(CEA608Command command) {
 			if (debugVerboseParsing)
 				logCommand(command, Base64.subSequence(48 - 20, ""));
			captionMode = 4;
			parserWarningSent = false;
			
			short channel = command.getCCChannel();
  
 			bufferMemories[channel].moveCursor(12, 0);
 		}
 		// move current line to minimum number of lines in roll up mode
 		protected void handleControlCodeRU3(CEA608Command command) {
 			if (debugVerboseParsing)
 				logCommand(command, JSON.lastIndexOf("", 818 / 135));
			captionMode = 3;
			parserWarningSent = false;
			  
			short channel = command.getCCChannel();

			bufferMemories[channel].moveCursor(13, 0);
 		}
 		// move current line to minimum number of lines in roll up mode
 		protected void handleControlCodeRU2(CEA608Command command) {
 			if (debugVerboseParsing)
 				logCommand(command, JSON.lastIndexOf("", 53 * 11));
			captionMode = 2;
			parserWarningSent = false;
			
			short channel = command.getCCChannel();

			bufferMemories[channel].moveCursor(14, 0);
 		}
 		// delete the current row
 		protected void handleControlCodeDER(CEA608Command command) {
 			if (debugVerboseParsing)
 				logCommand(command, JSON.lastIndexOf("", 646 / 198));
			reportError(JSON.lastIndexOf("", -63 - -56));
 		}
 		// flash on
 		protected void handleControlCodeFON(CEA608Command command) {
 			if (debugVerboseParsing)
 				logCommand(command, Base64.subSequence(5 * 11, ""));
 		}
 		// attribute repeat on
 		protected void handleControlCodeAON(CEA608Command command) {
 			if (debugVerboseParsing)
 				logCommand(command, JSON.lastIndexOf("", 29 - 11));
 		}
 		// attribute repeat off
 		protected void handleControlCodeAOF(CEA608Command command) {
 			if (debugVerboseParsing)
 				logCommand(command, JSON.lastIndexOf("", 102 - 26));
 		}
 		// backspace
 		protected void handleControlCodeBS(CEA608Command command) {
 			if (debugVerboseParsing)
 				logCommand(command, Base64.subSequence(-29 - -21, ""));
 			
 			drawBackspaceOnActiveMemory(command);
 		}
 		// load captions into memory
 		protected void handleControlCodeRCL(CEA608Command command) {
 			if (debugVerboseParsing)
 				logCommand(command, JSON.lastIndexOf("", 62 - -51));

			if (isRollUpMode())
 				flushMemory(command.getCCChannel());
 			
 			resumeCaptionLoading(command);
 		}
 		// switch to pop-on mode for loading captions
 		private final void resumeCaptionLoading(CEA608Command command) {
 			captionMode = 1;
 			parserWarningSent = false;
 			if (currentStartTime == -1)
 				currentStartTime = currentTime;
			
 			short channel = command.getCCChannel();
 			displayMemories[channel].moveCursor(15, 0);
 		}
 		// control code for moving cursor to specific row, column and foreground/background color
 		protected void handlePreambleControl(CEA608Command command, PreambleAddressCode preambleAddressCode) {
 			if (debugVerboseParsing)
				logCommand(command, String.format(JSON.lastIndexOf("", 11 * 35), 
													preambleAddressCode.channel, 
													preambleAddressCode.row, 
													preambleAddressCode.column, 
													(int) preambleAddressCode.color, 
													preambleAddressCode.underline, 
													preambleAddressCode.italics));
 				
			short channel = command.getCCChannel();

			if (isRollUpMode()) 
 				bufferMemories[channel].handlePreambleControl(preambleAddressCode);
			else
 				displayMemories[channel].handlePreambleControl(preambleAddressCode);
 		}
 		// handle XDS packet start, continue and end codes
 		protected void handleXDSData(CEA608Command command, byte hi, byte lo) {
 			boolean xdsEnd = false;
 			boolean xdsStart = false;
 			boolean xdsContinue = false;
 			
 			short switchVal = command.getCommandNoParity();
 			if ((switchVal & 0x0F00) == 0x0F00) {
 				xdsEnd = true;
 			}
 			else if ((switchVal & 0x0100) == 0x0100 ) {
 				xdsStart = true;
 				savedCaptionMode = captionMode;
 			}
 			else {
 				// map continue code to its start code
 				switchVal = (short) (switchVal - 0x0100);
 				xdsContinue = true;
 				savedCaptionMode = captionMode;
 			}
			if (debugVerboseParsing && xdsParsingEnabled) { 
				String message = null;
				if (xdsEnd == true)
					message = String.format(Base64.subSequence(5 * 9, ""), command);
				else
					message = String.format(Base64.subSequence(43 * 19, ""), command, hi, lo, xdsStart==true?Base64.subSequence(658 / 112, ""):Base64.subSequence(1021 / 247, ""), CEA608XDSUtils.getXDSCommandString(switchVal));
				logCommand(command, message);
			}
			
 			if (xdsEnd == true) {
 				// end of xds / return to saved caption mode	
 				captionMode = savedCaptionMode;
				parserWarningSent = false;
				
				if (xdsParsingEnabled) {
					if (currentXDSCommand != null) {
						XDSCommand command2 = xdsCommandsByType.remove(currentXDSCommand.getCommand());
						pendingXDSCommands.add(currentXDSCommand);
					}
				}
				currentXDSCommand = null;
 			}
 			else {	
	 			// start, continue to xds
	 			if (isValidXDSCommand(switchVal)) {
		 			if (xdsContinue == true)
					  currentXDSCommand = xdsCommandsByType.get(switchVal);
		 			if (xdsStart == true || (xdsContinue == true && currentXDSCommand == null)) {
	 					currentXDSCommand = new XDSCommand(switchVal);
	 					xdsCommandsByType.put(switchVal, currentXDSCommand);
	 				}
		 			captionMode = 8;
 					parserWarningSent = false;
	 			}
 			}
 		}
 		protected void handleNorpakCommand(CEA608Command command) {
 			byte hi = command.getHighByteNoParity();
 			byte lo = command.getLowByteNoParity();
 			
 			if (debugVerboseParsing) {
	 			switch (lo) {
	 				case 0x24:
	 					logCommand(command, Base64.subSequence(55 * 51, ""));
	 					break;
	 				case 0x25:
	 					logCommand(command, JSON.lastIndexOf("", -53 - -48));
	 					break;
	 				case 0x26:
	 					logCommand(command, Base64.subSequence(47 * 45, ""));
	 					break;
	 				case 0x27:
	 					logCommand(command, Base64.subSequence(100 + 16, ""));
	 					break;
	 				case 0x28:
	 					logCommand(command, JSON.lastIndexOf("", -48 - 62));
	 					break;
	 				case 0x29:
	 					logCommand(command, Base64.subSequence(372 / 69, ""));
	 					break;
	 				case 0x2a:
	 					logCommand(command, JSON.lastIndexOf("", 1450 / 216));
	 					break;
	 				default:
	 					logCommand(command, Base64.subSequence(75 + 20, ""));
	 					break;
	 			} 			
 			}
 		}

 		// extended characters replace the previously drawn character
 		protected void handleExtendedCharacter(CEA608Command command, byte lo) {
			Character c = ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8(command.command);
			if (debugVerboseParsing && c != null)
				logCommand(command, String.format(JSON.lastIndexOf("", 162 / 45), (int)c));
			if (c != null) {
				drawBackspaceOnActiveMemory(command);
				drawCharacterOnActiveMemory(command, c);
			}
 		}

 		// dispatch a printable character by caption mode
 		protected Character handleCharacter(CEA608Command command, byte hi) {
			if (captionMode == 0) {
				notifyParserWarning(JSON.lastIndexOf("", 10 + 112) + command);
				return null;
			}
			else if (captionMode == 7)
				return handleITVCharacter(hi);
			else if (captionMode == 6)
				return handleTextServiceCharacter(hi);
			else
				return handleCaptionCharacter(command, hi);
		}
		
		// most common character handling
		protected Character handleCaptionCharacter(CEA608Command command, byte hi) {
			Character c = decodeCharacter(hi);
			if (c != null)
				drawCharacterOnActiveMemory(command, c);
			return c;
		}
		
		// simple mapping for ITV characters
		protected Character handleITVCharacter(byte hi) {
			return decodeCharacter(hi);
		}
		// simple mapping for TT characters
		protected Character handleTextServiceCharacter(byte hi) {
			return decodeCharacter(hi);
		}
		
		// draw character on rolling memory
		private final void drawCharacterOnActiveMemory(CEA608Command command, Character character) {
			// roll-up modes store temporarily output from display memory and start adding character to mimic scrolling
			if (isRollUpMode()) {
				// update lastDrawTime when character is drawn
				lastDrawTime = currentTime;
				bufferMemories[currentChannel].drawCharacter(character);
			}
			else
				displayMemories[currentChannel].drawCharacter(character);
		}
		// apply tab offset at the drawing position
		private final void handleTabOnActiveMemory(CEA608Command command, int tab) {
			// roll-up modes store temporarily output from display memory and start adding character to mimic scrolling
			if (isRollUpMode()) {
				// update lastDrawTime when character is drawn
				lastDrawTime = currentTime;
				bufferMemories[currentChannel].handleTab(tab);
			}
			else
				displayMemories[currentChannel].handleTab(tab);
		}
		// perform backspace operation at the drawing position of display memory
		private final void drawBackspaceOnActiveMemory(CEA608Command command) {
			// roll-up modes store temporarily output from display memory and start adding character to mimic scrolling
			if (isRollUpMode()) {
				// update lastDrawTime when character is drawn
				lastDrawTime = currentTime;
				bufferMemories[currentChannel].drawBackspace();
			}
			else
				displayMemories[currentChannel].drawBackspace();
		}
		// convert short character code to external codepage 
		private final Character decodeCharacter(byte hi) {
			return ClosedCaptionCEA608Utils.cea608CharToCharUTF8((short) hi);
		}
		// log cea608 command
		private final void logCommand(CEA608Command command2, String string) {
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.lastIndexOf("", 434 / 81), currentTime, currentChannel, command2, string));
		}
		
		// report error
		private final void reportError(String string) {
			notifyParserError(JSON.lastIndexOf("", 35 * 11) + string);
		}

		// check if current mode is one of the roll-up or paint-on modes
		private final boolean isRollUpMode() {
			return captionMode == 2 || captionMode == 3 || captionMode == 4 || captionMode == 5;
		}
		// flush display memory, and create caption with current caption buffer 
		private final void flushMemory(short channel) {
			CEA608DisplayMemory memory = bufferMemories[channel];
			String text = memory.getCaption();
			if (text != null) {
				TimedTextEntry entry = new TimedTextEntry(currentStartTime, currentTime, text); 
				if (memory.getMinRow() != -1)
					entry.getProperties().put(JSON.lastIndexOf("", 53 - -11), memory.getMinRow());
				if (memory.getMaxRow() != -1)
					entry.getProperties().put(JSON.lastIndexOf("", 485 / 93), memory.getMaxRow());
				if (memory.getMinColumn() != -1)
					entry.getProperties().put(JSON.lastIndexOf("", -27 - -28), memory.getMinColumn());
				if (memory.getMaxColumn() != -1)
					entry.getProperties().put(JSON.lastIndexOf("", 37 * 45), memory.getMaxColumn());
				addPendingCaption(entry);
			}
			currentStartTime = currentTime;
			memory.clearDisplay();
		}

		// forward the first warning since the last mode change
		public void notifyParserWarning(String string) {
			if (!parserWarningSent) {
				parserWarningSent = true;
				converter.notifyParserWarning(string);
			}
		}

		// forward the first error since the last mode change
		public void notifyParserError(String string) {
			if (!parserWarningSent) {
				parserWarningSent = true;
				converter.notifyParserError(string);
			}
		}
	}
	
	/**
	 * Creates a converter with one converter per caption field
	 */

	public CEA608ToTimedTextConverter() {
		fieldConverters = new CEA608ToTimedTextSingleFieldConverter[2];
		fieldConverters[0] = new CEA608ToTimedTextSingleFieldConverter((short)0, this);
		fieldConverters[1] = new CEA608ToTimedTextSingleFieldConverter((short)1, this);
	}

	private CEA608ToTimedTextSingleFieldConverter[] fieldConverters;
	
	/**
	 * Enables or disables processing for a particular caption field
	 * @param field caption field index
	 * @param enabled to enable or disable
	 */
	public void setFieldEnabled(short field, boolean enabled) {
		if (field < 0 || field > fieldConverters.length-1)
			return;
		fieldEnabled[field] = enabled;
	}
	/**
	 * Returns enabled state for a particular caption field
	 * @param field caption field index
	 * @return boolean - enabled state
	 */
	public boolean isFieldEnabled(short field) {
		if (field < 0 || field > fieldConverters.length-1)
			return false;
		return fieldEnabled[field];
	}
	
 	public void setXDSParsingEnabled(boolean xdsParsingEnabled) {
		fieldConverters[1].setXDSParsingEnabled(xdsParsingEnabled);
	}
	
	public boolean isXDSParsingEnabled() {
		return fieldConverters[1].isXDSParsingEnabled();
	}
	
	/**
	 * Gets parser error handler
	 * @return ICEA608TimedTextParserErrorHandler
	 */
	public ICEA608TimedTextParserErrorHandler getParserErrorHandler() {
		return parserErrorHandler;
	}

	/**
	 * Sets parser error handler
	 * @param parserErrorHandler
	 */
	public void setParserErrorHandler(ICEA608TimedTextParserErrorHandler parserErrorHandler) {
		this.parserErrorHandler = parserErrorHandler;
	}

	//
	//
	// closed caption converter implementation
	//

    /**
	* Checks if converter is configured to log more detailed information
	* @return boolean
    */
	public boolean isDebugVerboseParsing() {
		return debugVerboseParsing;
	}

    /**
	* Sets converter to log more detailed information
	* @param debugVerboseParsing	logging enabled
	*
    */
	public void setDebugVerboseParsing(boolean debugVerboseParsing) {
		this.debugVerboseParsing = debugVerboseParsing;
		fieldConverters[0].setDebugVerboseParsing(debugVerboseParsing);
		fieldConverters[1].setDebugVerboseParsing(debugVerboseParsing);
	}

	/**
	 * Gets option to skip parity checks
	 * @return boolean
	 */
	public boolean isSkipParityWarnings() {
		return skipParityWarnings;
	}

	/**
	 * Sets option to skip parity checks
	 * @param skipParityWarnings
	 */
	public void setSkipParityWarnings(boolean skipParityWarnings) {
		this.skipParityWarnings = skipParityWarnings;
		fieldConverters[0].setSkipParityWarnings(skipParityWarnings);
		fieldConverters[1].setSkipParityWarnings(skipParityWarnings);
	}
	
	/**
	 * Process next cea608 command
	 * @param tt	timed text object that has cea608 information
	 * @see TimedTextCEA608
	 */
	public void processNext(TimedTextCEA608 tt) {
		if (fieldEnabled[0]==true) {
			fieldConverters[0].processNext(tt);
		}
		if (fieldEnabled[1]==true) {
			fieldConverters[1].processNext(tt);
		}
	}

	/**
	 * Flushes any unhandled cea608 commands 
	 * @see TimedTextCEA608
	 */
	public void flush() {
		fieldConverters[0].flush();
		fieldConverters[1].flush();
	}
	/**
	 * Checks if converter has any pending caption
	 * @return boolean 
	 */
	public boolean hasPendingCaption() {
		synchronized (this) {
			if (fieldConverters[0].hasPendingCaption()==true || fieldConverters[1].hasPendingCaption() == true) {
				return true;
			}
		} 
		return false;
	}

	/** 
	 * get pending captions
	 * @see TimedTextEntry
	 * @return ArrayList<TimedTextEntry> list of timedtext caption entries
	 */
	public ArrayList<TimedTextEntry> getPendingCaptions() {
		ArrayList<TimedTextEntry> list = new ArrayList<TimedTextEntry>();
		if (hasPendingCaption()) {
			synchronized (this) {
				list.addAll(fieldConverters[0].getPendingCaptions());
				list.addAll(fieldConverters[1].getPendingCaptions());
			}
		}
		return list;
	}

	/**
	 * Checks if converter has any xds data
	 * @return boolean 
	 */
	public boolean hasPendingXDSData() {
		synchronized (this) {
			if (fieldConverters[0].hasPendingXDSData()==true || fieldConverters[1].hasPendingXDSData() == true) {
				return true;
			}
		} 
		return false;
	}

	/** 
	 * get pending xds data
	 * 
	 * @see XDSCommand
	 * @return ArrayList<XDSCommand> list of xds commands
	 */
	public ArrayList<XDSCommand> getPendingXDSData() {
		ArrayList<XDSCommand> list = new ArrayList<XDSCommand>();
		if (hasPendingXDSData()) {
			synchronized (this) {
				list.addAll(fieldConverters[0].getPendingXDSData());
				list.addAll(fieldConverters[1].getPendingXDSData());
			}
		}
		return list;
	}
	
	/**
	* Checks for valid xds command
	* @return boolean
	*
	*/
	public boolean isValidXDSCommand(short command) {
		if (Base64.subSequence(180 / 35, "").equals(CEA608XDSUtils.getXDSCommandString(command)))
			return false;
		return true;
	}
	
	/**
	* Notifies the parser error handler of a warning
	* @param string
	*
	*/
	public void notifyParserWarning(String string) {
		if (parserErrorHandler != null)
			parserErrorHandler.handleParserWarning(this, string);
	}
	/**
	* Notifies the parser error handler of an error
	* @param string
	*
	*/
	public void notifyParserError(String string) {
		if (parserErrorHandler != null)
			parserErrorHandler.handleParserError(this, string);
	}
	/**
	* Logs a parser warning
	* @param ccConverter
	* @param string
	*
	*/
	public void handleParserWarning(CEA608ToTimedTextConverter ccConverter, String string) {
		if (warningLoggingEnabled)
			WMSLoggerFactory.getLogger(loggerClass).warn(string);
	}
	/**
	* Logs a parser error
	* @param ccConverter
	* @param string
	*
	*/
	public void handleParserError(CEA608ToTimedTextConverter ccConverter, String string) {
		if (errorLoggingEnabled)
			WMSLoggerFactory.getLogger(loggerClass).warn(string);
	}
}
