/*
 * Splits a byte stream into lines ended by CR or LF and decodes each line of the form
 * header:comma-separated fields. parse is called again and again on the remaining bytes of a
 * chunk; each call stores bytes in a 2048-byte buffer that persists between calls, stops at the
 * end of the first complete frame and returns how many bytes it used. A complete frame's header is
 * matched, in any case, against +DIMU, +DPOS, +INFO, +DIST, +DVDD and +DGPIO, decoded into the
 * matching inner message object and reported through messageType, and callers then read the
 * message field of that type. Each message constructor sets valid only when its fields parse, and
 * an invalid one yields INVALID.
 */
package app.telemetry;

import android.util.Log;

import java.io.UnsupportedEncodingException;

public class UwbParser {
    /**
     * CONTINU means the call ended without a complete frame; INVALID covers a complete frame that
     * matched no header or failed to decode.
     */
    public enum UwbMessageType {
        UWB_PARSER_MSG_DIST,
        UWB_PARSER_MSG_DPOS,
        UWB_PARSER_MSG_DIMU,
        UWB_PARSER_MSG_INFO,
        UWB_PARSER_MSG_DVDD,
        UWB_PARSER_MSG_DGPIO,
        UWB_PARSER_MSG_INVALID,
        UWB_PARSER_MSG_CONTINU
    }

    /**
     * Field indexes of the IMU message
     */
    enum ImuField{
        MSG_IMU_TIME,
        MSG_IMU_UID,
        MSG_IMU_ACC_X,
        MSG_IMU_ACC_Y,
        MSG_IMU_ACC_Z,
        MSG_IMU_GYRO_X,
        MSG_IMU_GYRO_Y,
        MSG_IMU_GYRO_Z,
        MSG_IMU_GVT_X,
        MSG_IMU_GVT_Y,
        MSG_IMU_GVT_Z,
        MSG_IMU_NB
    }

    public class ImuMessage{
        public double gvtX;
        public double gvtY;
        public double gvtZ;
        public int time;
        public boolean valid=false;

        /**
         * Needs exactly 11 fields, the ordinal of MSG_IMU_NB; only time and the three gvt fields,
         * at indexes 0 and 8 to 10, are parsed, each as an int.
         */
        public ImuMessage(String[] msgFields) {
            try {

                if(msgFields.length!=ImuField.MSG_IMU_NB.ordinal()) return;

                gvtX=Integer.parseInt(msgFields[ImuField.MSG_IMU_GVT_X.ordinal()]);
                gvtY=Integer.parseInt(msgFields[ImuField.MSG_IMU_GVT_Y.ordinal()]);
                gvtZ=Integer.parseInt(msgFields[ImuField.MSG_IMU_GVT_Z.ordinal()]);
                time = Integer.parseInt(msgFields[ImuField.MSG_IMU_TIME.ordinal()]);

                valid=true;

            } catch (NumberFormatException e) {
                for (int i = 0; i < msgFields.length; i++)
                    Log.d("imu parser error ", msgFields[i]);
            } catch (Exception e) {
                Log.w("imu parser error", e.toString());
            }
        }
    }

    /**
     * Field indexes of the DIST message
     */
    public enum DistField {
        MSG_DIST_TIME,
        MSG_DIST_A_UID,
        MSG_DIST,
        MSG_DIST_A_X,
        MSG_DIST_A_Y,
        MSG_DIST_A_Z,
        MSG_DIST_PWR,
        MSG_DIST_IDIFF,
        MSG_DIST_MC,
        MSG_DIST_NB_MSG
    }

    public class DistMessage {
        public String anchorUid;
        public double distance;
        public long rxPower;
        public int time;
        public double percent;

        public double rssiHigh = -75.0;
        public double rssiLow = -95.0;

        public boolean valid = false;


        /**
         * Needs exactly 9 fields. The distance field is divided by 100, so 250 gives 2.5. The
         * power field divided by 1000 is mapped linearly so that rssiLow, -95, gives 0 and
         * rssiHigh, -75, gives 100: -85000 gives -85.0 and 50 percent, and values outside that
         * range are not clamped.
         */
        public DistMessage(String[] msgFields) {
            // Check if dist message
            if(msgFields.length!=DistField.MSG_DIST_NB_MSG.ordinal())
                return;
            try {

                // Copy field in data structure
                anchorUid = msgFields[DistField.MSG_DIST_A_UID.ordinal()];
                time = Integer.parseInt(msgFields[DistField.MSG_DIST_TIME.ordinal()]);
                distance = Integer.parseInt(msgFields[DistField.MSG_DIST.ordinal()]) / 100.0;
                rxPower = Long.parseLong(msgFields[DistField.MSG_DIST_PWR.ordinal()]);
                double percent_tmp = (Integer.parseInt(msgFields[DistField.MSG_DIST_PWR.ordinal()])/1000.0);
                // valid is set only when the scaled power is above twice rssiLow, that is -190, so
                // -200000 gives -200 and leaves valid false. A power that fits a long but not an
                // int makes the second parse throw, which also leaves valid false.
                if(percent_tmp > rssiLow*2)
                {
                    percent = ((percent_tmp-rssiLow)*100)/(rssiHigh-rssiLow);
                    valid = true;
                }
            } catch (NumberFormatException e) {
                for (int i = 0; i < msgFields.length; i++)
                    Log.d("imu parser error ", msgFields[i]);
            } catch (Exception e) {
                Log.w("imu parser error", e.toString());
            }
        }
    }

    /**
     * Field indexes of the DPOS message
     */
    public enum DposField {
        MSG_POS_TIME,
        MSG_DPOS_UID,
        MSG_DPOS_M_X,
        MSG_DPOS_M_Y,
        MSG_DPOS_M_Z,
        MSG_DPOS_A_UID,
        MSG_DPOS_A_X,
        MSG_DPOS_A_Y,
        MSG_DPOS_A_Z,
        MSG_DPOS_DIST,
        MSG_DPOS_QTY,
        MSG_DPOS_RXPWR,
        MSG_DPOS_NB_MSG
    }

    public class DposMessage{
        public String uid;
        public double distance;
        public long rxPower;
        public int time;
        public double percent;
        public double rssiHigh = -75.0;
        public double rssiLow = -95.0;
        public boolean valid = false;

        /**
         * Needs exactly 12 fields: time is index 0, uid 1, distance 9 and power 11, scaled as in
         * DistMessage, so the same -190 cut-off decides valid.
         */
        public DposMessage(String[] msgFields) {

            // Check if dpos message
            if(msgFields.length!=DposField.MSG_DPOS_NB_MSG.ordinal())
                return;
            try {

                // Copy field in data structure
                uid = msgFields[DposField.MSG_DPOS_UID.ordinal()];
                time = Integer.parseInt(msgFields[DposField.MSG_POS_TIME.ordinal()]);
                distance = Integer.parseInt(msgFields[DposField.MSG_DPOS_DIST.ordinal()]) / 100.0;
                rxPower = Long.parseLong(msgFields[DposField.MSG_DPOS_RXPWR.ordinal()]);

                double percent_tmp = Integer.parseInt(msgFields[DposField.MSG_DPOS_RXPWR.ordinal()])/1000.0;
                if(percent_tmp > rssiLow*2)
                {
                    percent = ((percent_tmp-rssiLow)*100)/(rssiHigh-rssiLow);
                    valid = true;
                }
            } catch (NumberFormatException e) {
                for (int i = 0; i < msgFields.length; i++)
                    Log.d("imu parser error ", msgFields[i]);
            } catch (Exception e) {
                Log.w("imu parser error", e.toString());
            }

        }
    }

    enum InfoField{
        MSG_INFO_DATA,
        MSG_INFO_NB
    }

    public class InfoMessage{
        public String data;
        public boolean timeout = false;
        public boolean valid=false;

        /**
         * Needs exactly one field, so info text containing a comma is invalid; timeout is set when
         * the text contains TIMEOUT in any case.
         */
        public InfoMessage(String[] msgFields) {
            try {

                if(msgFields.length!=InfoField.MSG_INFO_NB.ordinal()) return;

                data = msgFields[InfoField.MSG_INFO_DATA.ordinal()];
                if(data.toUpperCase().contains("TIMEOUT")){
                    timeout = true;
                }
                valid=true;

            } catch (NumberFormatException e) {
                for (int i = 0; i < msgFields.length; i++)
                    Log.d("imu parser error ", msgFields[i]);
            } catch (Exception e) {
                Log.w("imu parser error", e.toString());
            }
        }
    }

    enum DvddField{
        MSG_DVDD_TIME,
        MSG_DVDD_UID,
        MSG_DVDD_POWER
    }


    public class DvddMessage{
        public double power;
        public boolean valid=false;

        /**
         * There is no field-count check here: parse admits only fewer than 4 fields, and with
         * fewer than 3 the power index is out of range, which the generic catch turns into valid
         * false. The time field is parsed only to reject a non-numeric one.
         */
        public DvddMessage(String[] msgFields) {

            try {

                // Copy field in data structure
                Integer.parseInt(msgFields[DvddField.MSG_DVDD_TIME.ordinal()] );
                power = Double.parseDouble(msgFields[DvddField.MSG_DVDD_POWER.ordinal()]);
                valid = true;

            } catch (NumberFormatException e) {
                for (int i = 0; i < msgFields.length; i++)
                    Log.d("dvdd parser error ", msgFields[i]);
            } catch (Exception e) {
                Log.w("dvdd parser error", e.toString());
            }
        }
    }

    enum DgpioField{
        MSG_DGPIO_TIME,
        MSG_DGPIO_UID,
        MSG_DGPIO_STATUS
    }

    public class DgpioMessage{
        public long status;
        public int time;
        public boolean valid=false;

        /**
         * Same layout as DvddMessage: time at index 0 and status at index 2, parsed as a long;
         * fewer than 3 fields leaves valid false.
         */
        public DgpioMessage(String[] msgFields) {

            try {

                // Copy field in data structure
                time = Integer.parseInt(msgFields[DgpioField.MSG_DGPIO_TIME.ordinal()]);
                status = Long.parseLong(msgFields[DgpioField.MSG_DGPIO_STATUS.ordinal()]);
                valid = true;

            } catch (NumberFormatException e) {
                for (int i = 0; i < msgFields.length; i++)
                    Log.d("DGPIO parser error ", msgFields[i]);
            } catch (Exception e) {
                Log.w("DGPIO parser error", e.toString());
            }

        }

    }

    /**
     * Holds the bytes of the frame being gathered across calls; bufferPos is how many are held.
     */
    public int bufferSize = 2048;
    public byte[] buffer = new byte[bufferSize];
    public int bufferPos ;
    /**
     * frameStarted means a terminator has been seen, so the bytes that follow belong to a frame;
     * frameComplete means a terminator ended the frame during this call.
     */
    public boolean frameStarted = false;
    public boolean frameComplete = false;

    public DposMessage dposMessage;
    public DistMessage distMessage;
    public ImuMessage imuMessage;
    public InfoMessage infoMessage;
    public DvddMessage dvddMessage;
    public DgpioMessage dgpioMessage;
    public UwbMessageType messageType;

    /**
     * data must hold at least len bytes from index 0, and the return value is an index into data,
     * not into the internal buffer.
     */
    public int parse(byte[] data, int len){

        int i = 0;
        int pos = 0;
        boolean wasData = false;

        // Reset on each call so the caller sees only this call's outcome; the message fields keep
        // their last objects.
        messageType = UwbMessageType.UWB_PARSER_MSG_CONTINU;
        frameComplete = false;


        // If this chunk could overflow the buffer, a held partial frame is dropped up front and
        // bytes are ignored until the next terminator.
        if(bufferPos > 0 && bufferPos + len > bufferSize)
        {
            bufferPos = 0;
            frameStarted = false;
        }



        // Trace for a fresh parser given a, b, CR, then +X:1, CR, LF, nine bytes in all: a and b
        // come before any terminator and are dropped, CR starts a frame, +X:1 is stored, the
        // second CR completes it and LF is skipped, so the call returns 9 and the frame decodes as
        // INVALID because no header matches +X.
        for(i = 0; i < len; i++){

            if(data[i] ==13 || data[i] ==10){

                if(frameStarted){

                    frameComplete = true;

                }else{

                    frameStarted = true;
                }

                wasData = true;
                continue;
            }

            // The first non-terminator after a completed frame stops the loop, so i points at the
            // next frame's first byte and the caller resumes there.
            if(frameComplete) break;

            if(wasData){
                frameStarted = true;
                wasData = false;
            }

            if(frameStarted){
                // A frame longer than the buffer is dropped whole: storage restarts at 0 and stays
                // off until the next terminator starts a frame again.
                if(bufferPos + pos >= bufferSize){
                    bufferPos = 0;
                    pos = 0;
                    frameStarted = false;
                    continue;
                }
                buffer[bufferPos + pos] = data[i];
                pos++;


            }
        }

        // If this chunk held no terminator, the stored bytes stay in the buffer and the next call
        // appends to them.
        bufferPos += pos;

        if(frameComplete){

            // Copies the frame out and empties the buffer; frameStarted stays true, so bytes after
            // this frame's terminators are stored as the next frame.
            byte[] newMsg = new byte[bufferPos];
            for(int j = 0; j < bufferPos; j++){
                newMsg[j] = buffer[j];
            }

            bufferPos = 0;
            String dataStr = null;

            try {
                // UTF-8 is a charset every Java platform must support, so this catch does not run
                // and dataStr is always set.
                dataStr = new String(newMsg, "UTF-8");



            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Only the text before the first colon and the text between the first and second
            // colons are used; a frame without a colon, such as an empty one, is INVALID.
            String[] allFields = dataStr.split(":");

            if(allFields.length < 2 )
                messageType = UwbMessageType.UWB_PARSER_MSG_INVALID;
            else {


                String[] fields = allFields[1].split(",");

                if(allFields[0].toUpperCase().equals("+DIMU")){


                    imuMessage = new ImuMessage(fields);
                    if(imuMessage.valid)
                        messageType = UwbMessageType.UWB_PARSER_MSG_DIMU;
                    else{
                            messageType = UwbMessageType.UWB_PARSER_MSG_INVALID;
                            // After a failed decode frameStarted is cleared, so the line that
                            // follows is not stored until another terminator is seen.
                            frameStarted = false;
                    }

                }else if(allFields[0].toUpperCase().equals("+DPOS")) {

                    dposMessage = new DposMessage(fields);
                    if(dposMessage.valid)
                        messageType = UwbMessageType.UWB_PARSER_MSG_DPOS;
                    else{
                        messageType = UwbMessageType.UWB_PARSER_MSG_INVALID;
                        frameStarted = false;
                    }

                }else if(allFields[0].toUpperCase().equals("+INFO")){

                    infoMessage = new InfoMessage(fields);
                    if(infoMessage.valid)
                        messageType = UwbMessageType.UWB_PARSER_MSG_INFO;
                    else{
                        messageType = UwbMessageType.UWB_PARSER_MSG_INVALID;
                        frameStarted = false;
                    }

                }else if(allFields[0].toUpperCase().equals("+DIST")){

                    distMessage = new DistMessage(fields);
                    if(distMessage.valid)
                        messageType = UwbMessageType.UWB_PARSER_MSG_DIST;
                    else{
                        messageType = UwbMessageType.UWB_PARSER_MSG_INVALID;
                        frameStarted = false;
                    }
                }else if(allFields[0].toUpperCase().equals("+DVDD")){
                    // More than 3 fields is INVALID before any decoding, and on that path
                    // frameStarted stays set.
                    if(fields.length < 4 ){
                        dvddMessage = new DvddMessage(fields);
                        if(dvddMessage.valid)
                            messageType = UwbMessageType.UWB_PARSER_MSG_DVDD;
                        else{
                            messageType = UwbMessageType.UWB_PARSER_MSG_INVALID;
                            frameStarted = false;
                        }
                    }else
                        messageType = UwbMessageType.UWB_PARSER_MSG_INVALID;

                }else if(allFields[0].toUpperCase().equals("+DGPIO")){

                    if(fields.length < 4){
                        dgpioMessage = new DgpioMessage(fields);
                        if(dgpioMessage.valid)
                            messageType = UwbMessageType.UWB_PARSER_MSG_DGPIO;
                        else{
                            messageType = UwbMessageType.UWB_PARSER_MSG_INVALID;
                            frameStarted = false;
                        }
                    }else
                        messageType = UwbMessageType.UWB_PARSER_MSG_INVALID;
                }
                else
                    messageType = UwbMessageType.UWB_PARSER_MSG_INVALID;

            }
        }


        // This is len when the chunk ran out, or the index just past the completed frame's
        // terminators.
        return i;
    }
}
