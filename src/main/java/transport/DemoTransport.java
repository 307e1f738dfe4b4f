package transport;

import hal.VirtualFlash;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.text.DefaultFormatter;

import util.Func;
import util.Log;
import util.Reporter;

/**
 * Simulated device. Frames given to SendToPort are decoded and handled here, and the framed reply
 * is queued in OutputBuffer for ReadFromPort.
 */
public class DemoTransport extends BaseTransport implements ActionListener {

   private int RxID = 0xffff;

   private String[] typelst = {"0", "1", "2"};
   JComboBox m_Type;
   JFormattedTextField t_Start;

   /**
    * This field hides BaseTransport's isOpen. The open/close/state methods here all use this one.
    */
   boolean isOpen = false;
   private final int DEFAULT_PROG_START_ADDR = 0x0400;

   @Override
   public boolean IsPortOpen() {
      return this.isOpen;
   }

   @Override
   public boolean OpenPort() {
      if (!isOpen) {
         // The memory type is read only when opening, which is why a change needs a reconnect.
         // BuildUI must have run first.
         MemoryType = m_Type.getSelectedIndex();
         isOpen = true;
      }
      return isOpen;
   }

   @Override
   public void ClosePort() {
      isOpen = false;
   }

   @Override
   public void SendToPort(byte[] data, int length) {
      if (IsPortOpen()) {
         ProcessInput(data, length);
      }
   }

   // Builds a pull down menu for the asic type and an entry box
   // for a virtual program start address
   @Override
   public JComponent BuildUI() throws Exception {
      JPanel jp = new JPanel(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      c.anchor = GridBagConstraints.LINE_START;

      JLabel l = new JLabel("ASIC Dev Type:");

      m_Type = new JComboBox<String>(typelst);
      m_Type.setSelectedIndex(2);
      m_Type.addActionListener(this);
      c.gridy = 0;

      c.gridx = 0;
      jp.add(l, c);
      c.gridx = 1;
      jp.add(m_Type, c);

      // Add an entry box for "Program start address"
      l = new JLabel("Prog Start Addr (virt. hex):");
      HexFormatter formatter = new HexFormatter();
      formatter.setOverwriteMode(false);

      t_Start = new JFormattedTextField(formatter);
      t_Start.setColumns(8);
      t_Start.setValue(DEFAULT_PROG_START_ADDR);

      t_Start.addActionListener(this);
      c.gridy = 1;

      c.gridx = 0;
      jp.add(l, c);
      c.gridx = 1;
      jp.add(t_Start, c);

      return jp;
   }

   @Override
   public void SetUIEnable(boolean b) {
      m_Type.setEnabled(b);
      t_Start.setEnabled(b);
   }

   /**
    * Return the prog_start_addr as set in the entry box
    *
    * @return 64 bit numeric for prog_start_addr
    */
   public long getStartAddress() {
      // The field is parsed as hexadecimal, since the formatter keeps only hex digits.
      return Long.parseLong(t_Start.getText(), 16);
   }

   @Override
   public void Report(Reporter report) {
      report.PostMessage("Demo Transport:");

      String dv = typelst[m_Type.getSelectedIndex()];
      report.PostMessage("  Dev Type: " + dv);
   }

   @Override
   public String[] GetAdditionalInfo(byte[] TI, int idx) {
      String[] asr = null;

      int infosize = TI[idx];
      idx += 1;

      if ((TI.length - idx) > 0) {
         // Only the sign of the size byte is checked. The text takes every byte after it, not
         // infosize bytes.
         if (infosize > 0) {
            byte[] addinfo = new byte[TI.length - idx];

            System.arraycopy(TI, idx, addinfo, 0, addinfo.length);

            asr = new String[1];
            asr[0] = "Extra: " + new String(addinfo);
         }
      }

      return asr;
   }

   /**
    * Listens to the combo box and the start address field.
    */
   public void actionPerformed(ActionEvent e) {

      if (e.getSource() == m_Type) {
         if (IsPortOpen()) {
            JOptionPane.showMessageDialog(m_Type.getRootPane(),
                    "You must release and re-connect before the type change will take effect");
         }
      } else {
         if (e.getSource() == t_Start) {
            if (IsPortOpen()) {
               JOptionPane.showMessageDialog(m_Type.getRootPane(),
                       "You must release and re-connect before the address change will take effect");
            }
         }
      }
   }

   private final int RECORD_INFO_LEN = 5;
   private final int DEFINED_TRANSPORT_SIZE = 14;

   private final int CRY_HDR_LEN = 6;
   static final int XTEA_RCD_SIZE = 24;

   static final byte MajorVer = 1;
   static final byte MinorVer = 0;
   static final byte BuildNum = 10;

   volatile int BootState = BOOTDATA_ST_BOOT;

   byte[] TransportInfo = new byte[DEFINED_TRANSPORT_SIZE];

   volatile boolean AppRunning = false;

   VirtualFlash VirtualROM = new VirtualFlash();
   int MemoryType = 2;
   private Timer appTimer = null;

   /**
    * Simulate a control mechanism to run the application.
    */
   public void SetAppRunning(boolean running) {
      if (running) {
         AppRunning = true;

         // The simulated application stops again after 10 seconds
         appTimer = new Timer();

         // The timer thread clears AppRunning after 10000 ms. Until then ProcessInput drops all
         // input.
         appTimer.schedule(new TimerTask() {

            @Override
            public void run() {
               SetAppRunning(false);
               // This was the timer's only task, so its thread ends here.
               appTimer.cancel();
            }
         }, 10000);

      } else {
         // BootState goes up by one each time the simulated application stops, and ping replies
         // report it.
         BootState++;
         AppRunning = false;
      }
   }

   // Compares the data against the virtual flash, returns the index of the first mismatch
   public int CompareVirtualFlash(byte[] data, long Start, long End) {
      int i;

      // i is both the data index and the flash address. End is returned when every byte matches.
      for (i = (int) Start; (i < End); i++) {
         byte vf = VirtualROM.getByteAt(i & 0xffffffffL);

         if (data[i] != vf) {

            Log.Log(Log.ERR_LEVEL, String.format("VF compare fails at 0x%08x (%02x != %02x)", i, data[i], vf));
            break;
         }
      }

      return i;
   }

   private void ProcessInput(byte[] data, int length) {
      byte[] command = null, response;
      int cmdlen = 0, idx = 0;
      int RxCRC;
      int CalcCRC;
      boolean escape = false;
      boolean receiving = false;  // flag to exclude incoming command data until a frame is started

      if (AppRunning) {
         return;
      }

      // Decoding state starts fresh on each call, so a command frame must arrive whole in one
      // SendToPort call.
      while (length > 0) {
         length--;

         if (escape) {
            if (receiving) {
               command[cmdlen++] = data[idx];
            }
            escape = false;
         } else {
            switch (data[idx]) {
               case SOH: // Start of command event
                  cmdlen = 0;
                  // length already counts only the bytes after this SOH, which is room for
                  // everything up to EOT wherever the frame starts.
                  command = new byte[length];
                  receiving = true;
                  break;

               case EOT: // End of Txmit
                  response = new byte[2];
                  receiving = false;
                  // Fewer than 5 bytes cannot hold the 2-byte ID, the command byte and the 2-byte
                  // CRC. The bad-frame status echoes the command byte when there is one, and ends
                  // this frame.
                  if (cmdlen < 5) {
                     response[0] = (cmdlen < 3) ? 0 : command[2];
                     response[1] = RC_STAT_BAD_FRAME;
                     SendOutput(response);
                     break;
                  }
                  // The CRC is the last two bytes, low byte first.
                  RxCRC = (command[cmdlen - 2] & 0xff) | (((command[cmdlen - 1] << 8) & 0xff00));

                  // Ping must be addressed to ID 0xffff. Every other command must carry the RxID
                  // from the ping reply, or it gets the bad-session status.
                  if (command[2] == CP_READ_BOOT_INFO) {
                     response[1] = (byte) 0xff;
                     response[0] = (byte) 0xff;
                  } else {
                     Func.ushort2bytes(RxID, response);
                  }

                  if ((response[0] == command[0]) && (response[1] == command[1])) {
                     CalcCRC = Func.CalculateCrc(command, cmdlen - 2);

                     if (CalcCRC == RxCRC) {    // Check CRC

                        // Pass off to the command handler
                        HandleCommand(command, cmdlen - 2);

                     } else {
                        Log.Log(Log.ERR_LEVEL, String.format("Transmit CRC error @%d (%04x != %04x)", cmdlen - 2, RxCRC, CalcCRC));
                        response[0] = command[2];
                        response[1] = RC_STAT_CRC_ERR;
                        SendOutput(response);
                     }
                  } else {
                     response[0] = command[2];
                     response[1] = RC_STAT_BAD_SID;
                     SendOutput(response);
                  }
                  break;

               case DLE:
                  escape = true;
                  break;

               default: // Plain old data
                  if (receiving) {
                     command[cmdlen++] = data[idx];
                  }
                  escape = false;
                  break;
            }
         }
         idx += 1;
      }
   }

   // Device code simulation
   private void HandleCommand(byte[] command, int cmdlen) {
      // Bytes 0-1 are the ID and byte 2 is the command, so parameters start at index 3. cmdlen
      // excludes the CRC.
      int index = 2;
      int byteCnt = 0;
      int idx;
      byte[] response = null;
      byte cmd = command[index++];

      switch (cmd) {

         case CP_READ_BOOT_INFO:  // Ping
            response = new byte[80];

            response[byteCnt++] = cmd;
            response[byteCnt++] = RC_STAT_CMD_OK;
            response[byteCnt++] = 'F';
            response[byteCnt++] = 'R';
            response[byteCnt++] = 'B';
            response[byteCnt++] = 'L';
            response[byteCnt++] = 9;
            response[byteCnt++] = MajorVer;
            response[byteCnt++] = MinorVer;
            response[byteCnt++] = BuildNum;

            response[byteCnt++] = 0x00;

            response[byteCnt++] = 0;

            // RxID is assigned once, from the low 16 clock bits with 0x8080 set. For example,
            // 0x1234 becomes 0x92B4. The loop repeats only if the result is 0xffff.
            while (RxID == 0xffff) {
               RxID = ((int) System.currentTimeMillis()) & 0x0000ffff;
               RxID |= 0x8080;
            }
            Func.ushort2bytes(RxID, response, byteCnt);
            byteCnt += 2;

            Func.ushort2bytes(BootState, response, byteCnt);
            byteCnt += 2;

            response[byteCnt++] = 4; // length
            response[byteCnt++] = 't'; // Record name
            response[byteCnt++] = 'e';
            response[byteCnt++] = 's';
            response[byteCnt++] = 't';

            // trim the response array to be sent
            byte[] realresponse = new byte[byteCnt];
            System.arraycopy(response, 0, realresponse, 0, byteCnt);
            response = realresponse;
            break;

         case CP_RESET_RUN:  // Restart
            // Restart sends no reply, and input is ignored for the next 10 seconds.
            SetAppRunning(true);
            break;

         case CP_SET_TRANSPORT:
            response = new byte[2];
            response[0] = cmd;
            if ((cmdlen - index) >= 2) {

               int Val = Func.bytes2ushort(command, index);
               index += 2;

               int setval = RC_STAT_ERROR;

               // Only 0x0000 and 0x0100 are accepted, and they replace bits 0x0300 of BootState.
               // For example, 0x8000 becomes 0x8100. Any other value leaves BootState as it is and
               // returns status 0xff.
               switch (Val) {
                  case BOOTDATA_ST_SERIAL:
                  case BOOTDATA_ST_NETWORK:
                     BootState &= ~BOOTDATA_ST_TRANSPORT;
                     BootState |= Val;
                     setval = RC_STAT_CMD_OK;
                     break;
               }
               response[1] = (byte) setval;
            } else {
               response[1] = RC_STAT_ERROR;
            }
            break;

         case CP_READ_TRANS_INFO:
            // That is 17 bytes: command, status, size byte and the 14 info bytes.
            response = new byte[3 + DEFINED_TRANSPORT_SIZE];

            response[0] = cmd;
            response[1] = RC_STAT_CMD_OK;

            response[2] = DEFINED_TRANSPORT_SIZE;
            System.arraycopy(TransportInfo, 0, response, 3, TransportInfo.length);
            break;

         case CP_WRITE_TRANS_INFO:
            response = new byte[2];
            response[0] = cmd;
            if ((cmdlen - index) >= DEFINED_TRANSPORT_SIZE) {
               System.arraycopy(command, index, TransportInfo, 0, DEFINED_TRANSPORT_SIZE);
               response[1] = RC_STAT_CMD_OK;
            } else {
               response[1] = RC_STAT_ERROR;
            }
            break;

         case CP_ERASE_FLASH:
            VirtualROM.clearFlash(MemoryType);
            response = new byte[2];
            response[0] = cmd;
            response[1] = RC_STAT_CMD_OK;
            break;

         case CP_PROGRAM_FLASH:
            response = new byte[2];

            response[0] = cmd;
            response[1] = WriteHexRecord2Flash(command, index, cmdlen);
            break;

         case CP_READ_CRC:
            // The reply is command, status and a 2-byte CRC. On short input the CRC bytes stay
            // zero.
            response = new byte[4];

            response[byteCnt++] = cmd;
            if ((cmdlen - index) >= 10) {
               // Start and Length are 4 bytes each.
               long Start = Func.bytes2uint(command, index);
               long Length = Func.bytes2uint(command, index + 4);
               index += 8;
               int CalcCRC = VirtualROM.calculateFlashCRC(Start, Length);

               if (0 < VirtualROM.getStatusLevel()) {  // report any status raised by the CRC calculation
                  Log.Log(Log.WRN_LEVEL, VirtualROM.getStatusMessage());
               }

               response[byteCnt++] = RC_STAT_CMD_OK;
               Func.ushort2bytes(CalcCRC, response, byteCnt);
               byteCnt += 2;
            } else {
               response[byteCnt++] = RC_STAT_ERROR;
            }
            break;

         default:
            response = new byte[2];

            // ignore the rest of the command
            response[0] = cmd; // command
            response[1] = RC_STAT_BAD_CMD;
            break;
      }

      if (null != response) {
         SendOutput(response);
      }
   }

   // Add packet framing (including SOF and CRC).
   private void SendOutput(byte[] response) {
      byte byte2send;
      int i, DatLen, CRC;
      byte[] TXData;

      DatLen = response.length;
      TXData = new byte[DatLen + 2];
      System.arraycopy(response, 0, TXData, 0, DatLen);

      // The CRC covers the unframed reply and is appended before escaping, so its bytes are
      // escaped too.
      CRC = Func.CalculateCrc(response, response.length);
      Func.ushort2bytes(CRC, TXData, DatLen);
      DatLen += 2;

      // the packet is only started if the SOH fits in the buffer
      if (OutputBuffer.push(SOH)) {
         // escape any framing bytes in the payload
         for (i = 0; i < DatLen; ++i) {
            byte2send = TXData[i];

            if ((byte2send == EOT) || (byte2send == SOH) || (byte2send == DLE)) {

               if (!OutputBuffer.push(DLE)) {
                  break;
               }
            }

            if (!OutputBuffer.push(byte2send)) {
               break;
            }
         }

         // EOT is still pushed after a truncated payload so the reader sees a frame end. If the
         // buffer is full, this push fails too.
         OutputBuffer.push(EOT);
      }
   }

   // Extracts the records from the command data and passes them to the
   // virtual flash program call
   private byte WriteHexRecord2Flash(byte[] rec_data, int record_base, int record_length) {
      byte[] record;
      int rcd_off = record_base;
      int reclen, bytelen = record_length - record_base;
      byte ret = PRGM_OK;
      int FlashStatus = 0;
      boolean securerecord = false;  // determine if record is crypto
      int reclenpriv = 0;

      // A 0xffffffff prefix marks a secure record: a 4-byte marker and a 2-byte length, then at
      // least 24 bytes.
      if (Func.bytes2uint(rec_data, record_base) == 0xffffffffL) {

         if (bytelen < (CRY_HDR_LEN + XTEA_RCD_SIZE)) {
            ret = PRGM_ENC_SIZE_ERR;
         } else {
            reclenpriv = Func.bytes2ushort(rec_data, record_base + 4);
            ret = DecipherRecordData(rec_data, record_base + CRY_HDR_LEN, reclenpriv);
         }

         if (0 != ret) {
            // DecipherRecordData reports success as 0xff, which goes on to program the records.
            // Any other nonzero value is returned as the error.
            if (0xff != (ret & 0xff)) {
               return ret;
            }
            ret = PRGM_OK;
         }

         securerecord = true;

         rcd_off += CRY_HDR_LEN;
         bytelen -= CRY_HDR_LEN;

         if (reclenpriv != bytelen) {
            Log.Log(Log.ERR_LEVEL, String.format("Mismatched record lengths: %d != %d", reclenpriv, bytelen));
         }
      }

      while (bytelen >= RECORD_INFO_LEN) {

         // Record length is the first byte (0-255) plus the 5 info bytes, so a first byte of 16
         // gives 21 bytes.
         reclen = (rec_data[rcd_off] & 0xff) + RECORD_INFO_LEN;

         if (bytelen < reclen) {
            Log.Log(Log.ERR_LEVEL, "Insufficient data for record");
            ret = PRGM_REC_LEN_ERR;
            break;
         }

         record = new byte[reclen];
         System.arraycopy(rec_data, rcd_off, record, 0, reclen);

         int nextpos = rcd_off + reclen;
         if (securerecord) {
            // Secure records advance a fixed 24 bytes whatever their own length.
            nextpos = rcd_off + XTEA_RCD_SIZE;
         }

         VirtualROM.programFlash(record);

         FlashStatus = VirtualROM.getStatusLevel();

         if (FlashStatus >= 0) { // Success
            // save the next base and bytes removed for the next transfer
            bytelen -= (nextpos - rcd_off);
            rcd_off = nextpos;
            continue;
         } else {
            // A record length error and a record CRC error keep their meaning; any other flash
            // error is a write error.
            if (FlashStatus == VirtualFlash.VFLASH_ERR_REC_LEN) {
               ret = PRGM_REC_LEN_ERR;
            } else {
               if (FlashStatus == VirtualFlash.VFLASH_ERR_CRC) {
                  ret = PRGM_CRC_ERR;
               } else {
                  ret = PRGM_WRITE_ERR;
               }
            }

            Log.Log(Log.WRN_LEVEL, "(Demo) " + VirtualROM.getStatusMessage());
            break;
         }
      }

      return ret;
   }

   private byte DecipherRecordData(byte[] data, int base, int length) {
      return (byte) 0xff;  // signal success
   }

   private class HexFormatter extends DefaultFormatter {

      public Object stringToValue(String string) {
         // Non-hex characters are removed, and the value stays a String.
         string = string.replaceAll("[^0-9A-Fa-f]", "");
         return string;
      }

      public String valueToString(Object value) {
         String s = "";

         if (value instanceof String) {
            s = (String) stringToValue((String) value);
         } else if (value instanceof Number) {
            Number n = (Number) value;
            // Numbers are shown as lowercase hex with no prefix, so 0x0400 shows as "400".
            s = String.format("%x", n.intValue());
         }
         return s;
      }
   }
}
