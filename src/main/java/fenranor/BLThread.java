/*
 * Runs a polling loop that exchanges framed packets over the parent's transport. submitData wraps
 * one payload as SOH, DLE-escaped bytes and EOT, and the loop's TransmitTask then starts a Timer
 * that resends it. ReceiveTask rebuilds incoming frames and checks their trailing 2-byte CRC. A
 * matching frame cancels the resends and goes to parent.ProcessResponse without its CRC. Running
 * out of resends goes to parent.ProcessTimeout instead, and both callbacks are skipped when the
 * last submit expected no reply. RxData, RxDataLen and Escape persist between passes, so one frame
 * may arrive across several reads.
 */
package fenranor;

import java.util.Timer;
import java.util.TimerTask;

import transport.Transport;

import util.Func;
import util.Log;

public class BLThread extends Thread {

   static final int DEFAULT_TRANSMIT_LENGTH = 1000;
   private static final byte SOH = 0x01;
   private static final byte EOT = 0x04;
   private static final byte DLE = 0x10;

   private Main parent;
   private Transport transportControl;

   /**
    * A payload of len bytes takes at most 2*len+2 bytes once framed, so 1000 bytes covers any
    * payload of up to 499 bytes.
    */
   private byte[] TxPacket = new byte[DEFAULT_TRANSMIT_LENGTH];
   private int TxPacketLen;
   private Timer txTimer = null;
   /**
    * A nonzero value is what makes TransmitTask start the resend timer, and StopTxRetries puts it
    * back to 0.
    */
   private volatile int MaxRetries = 0;
   private int TxRetryDelay;

   private byte[] RxData = new byte[255];
   private int RxDataLen;
   private boolean RxFrameValid = false;
   private volatile boolean ExitThread = false;
   private int TaskLoopDelay = 1;
   private volatile boolean ResponseExpected = true;
   private volatile boolean NoResponseFromDevice = false;
   private boolean Escape = false;

   private boolean verbose = false;

   public BLThread(Main parent) {
      this.parent = parent;
      transportControl = parent.getTransport();
      verbose = (Log.DBG_LEVEL == Log.Level);
   }

   public void run() {
      while (!ExitThread) {

         ReceiveTask();
         TransmitTask();

         // have to sleep or we peg the CPU
         try {
            // An interrupt is ignored; only halt, through ExitThread, ends the loop, after the
            // current pass.
            sleep(TaskLoopDelay);
         } catch (InterruptedException ex) { }
      }
   }

   public void halt() {
      ExitThread = true;
      StopTxRetries();  // make sure this happens before return
   }

   public void submitData(byte[] data, int len, int retries, int delay, boolean responseExpected) {

      // Build the transmission frame
      TxPacketLen = 0;
      TxPacket[TxPacketLen++] = SOH;

      for (int i = 0; i < len; i++) {
         if ((data[i] == EOT) || (data[i] == SOH) || (data[i] == DLE)) {
            TxPacket[TxPacketLen++] = DLE;
         }
         TxPacket[TxPacketLen++] = data[i];
      }

      TxPacket[TxPacketLen++] = EOT;

      if (verbose) {
         // The second count is the number of DLE bytes added: payload {01, 05} becomes 01 10 01 05
         // 04, so TxPacketLen is 5 and the log shows (2+1).
         String msg = String.format("Sending (%d+%d):", len, TxPacketLen - 2 - len);
         for (int i = 1; i < TxPacketLen - 1; i++) {
            msg += String.format(" %02x", TxPacket[i]);
         }
         Log.Log(Log.DBG_LEVEL, msg);
      }

      ResponseExpected = responseExpected;
      TxRetryDelay = delay;
      // This is set last, after the frame and delay, because a nonzero MaxRetries is what lets
      // TransmitTask begin sending TxPacket.
      MaxRetries = retries;
   }

   private void ReceiveTask() {
      byte[] Data = new byte[255];
      int DataCount;

      // The 40 is passed as the transport's threshold, and the returned count says how many bytes
      // of Data hold input.
      DataCount = transportControl.ReadFromPort(Data, 40);

      BuildRxFrame(Data, DataCount);

      if (RxFrameValid) {
         StopTxRetries();
         RxFrameValid = false;
         HandleResponse();
      } else {
         if (NoResponseFromDevice) {
            StopTxRetries();
            NoResponseFromDevice = false;
            RxFrameValid = false;
            HandleNoResponse();
         }
      }
   }

   private void HandleNoResponse() {
      if (ResponseExpected) {
         // Notify the parent
         parent.ProcessTimeout();
      }
   }

   private void HandleResponse() {
      if (ResponseExpected) {
         // Extract the device response and remove the CRC
         byte[] Data = new byte[RxDataLen - 2];  // trim the CRC

         System.arraycopy(RxData, 0, Data, 0, Data.length);

         // Notify the parent
         parent.ProcessResponse(Data);
      }
   }

   /**
    * Accumulates the unescaped RX frame in RxData and flags it once its CRC checks out
    */
   private void BuildRxFrame(byte[] data, int length) {

      // Consumption stops at the first valid frame, and bytes after it in this read are never
      // looked at.
      for (int i = 0; (length > 0) && !RxFrameValid; i++, length--) {

         if (RxDataLen >= (RxData.length - 2)) {
            RxDataLen = 0;  // reset the accumulator because we're not keeping up or we have trash
         }

         if (Escape) {
            RxData[RxDataLen++] = data[i];
            Escape = false;
         } else {
            switch (data[i]) {
               case SOH:
                  RxDataLen = 0;
                  break;

               case EOT:
                  if (verbose) {
                     String msg = "Received:";
                     for (int j = 0; j < RxDataLen; j++) {
                        msg += String.format(" %02x", RxData[j]);
                     }
                     Log.Log(Log.DBG_LEVEL, msg);
                  }
                  // The last two bytes are the CRC over everything before them. On a mismatch
                  // RxFrameValid stays false and the next SOH starts over.
                  if (RxDataLen > 2) {
                     int rxcrc = Func.bytes2ushort(RxData, RxDataLen - 2);
                     int crc = Func.CalculateCrc(RxData, RxDataLen - 2);  // don't include the CRC

                     if (crc == rxcrc) {
                        // OK!
                        RxFrameValid = true;
                     }
                  }
                  break;

               case DLE:
                  // Escape is a field, so a DLE at the end of one read still escapes the first
                  // byte of the next read.
                  Escape = true;
                  break;

               default:
                  RxData[RxDataLen++] = data[i];
                  Escape = false;
                  break;
            }
         }
      }
   }

   private void TransmitTask() {
      if (null == txTimer) {
         if (MaxRetries > 0) {
            txTimer = new Timer();
            // The first send is immediate, then one follows every TxRetryDelay ms. A timer is
            // created only when none is running.
            txTimer.schedule(new TimedTx(MaxRetries), 0, TxRetryDelay);
         }
      }
   }

   private void StopTxRetries() {
      if (null != txTimer) {
         txTimer.cancel();
         txTimer = null;
         MaxRetries = 0;
      }
   }

   class TimedTx extends TimerTask {

      private int AttemptsCount;

      public TimedTx(int retries) {
         // initial send does not count as a retry
         AttemptsCount = retries + 1;
      }

      @Override
      public void run() {
         // With retries 2, AttemptsCount starts at 3, so sends go out at 0, d and 2d. At 3d the
         // count drops to -1 and NoResponseFromDevice is set, and ReceiveTask then cancels the
         // timer.
         if (AttemptsCount > 0) {

            transportControl.SendToPort(TxPacket, TxPacketLen);
            --AttemptsCount;

         } else if (AttemptsCount == 0) {

            // signal an error then stop
            --AttemptsCount;
            NoResponseFromDevice = true;
         }
      }
   }
}
