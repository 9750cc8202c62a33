/*
 * Frames requests to a device over Bluetooth and parses its replies. Every frame is 0x55 0xAA,
 * then a command byte, a sequence byte, a payload length byte, the payload, and a two-byte CRC-16
 * over command through payload. A sender method builds a frame into sndMsg, sends it, sets busy
 * and records curCmd and curEvent; further senders return RESULT_BUSY until busy clears, so only
 * one request is outstanding. The thread started by init resends sndMsg on timeout and reports
 * RESULT_SND_FAIL once retries run out. Incoming bytes flow from the Bluetooth callback through
 * rcvData into a ring buffer; dataProcess cuts frames out, and msgHandle checks the CRC and
 * dispatches to a handler that matches sequence and command, advances sndSeq, clears busy and
 * notifies the CallBack.
 */
package zennezo.com.cn.manager.utils;

import android.util.Log;

import zennezo.com.cn.manager.Entities.Card;
import zennezo.com.cn.manager.Entities.Material;
import zennezo.com.cn.manager.Entities.RfLable;

import java.util.List;

/**
 * All state is static, so the class serves a single device link at a time, and init must have run
 * once before replies can be received or frames resent.
 */
public class ProtocolUtil {

    /**
     * Event codes passed as the first argument of CallBack.onReceiveMsg; each acknowledgement
     * handler reports its own code, and EVENT_LABLE_NOTIFY is used for unsolicited label reports.
     */
    public static final int EVENT_GETVER_ACK          = 0;
    public static final int EVENT_LOGIN_ACK           = 1;
    public static final int EVENT_LOGOUT_ACK          = 2;
    public static final int EVENT_HANDSHAKE_ACK       = 3;
    public static final int EVENT_CALLLABLE_ACK       = 4;
    public static final int EVENT_GETSTOCK_ACK        = 5;
    public static final int EVENT_GETCATEGORY_ACK     = 6;
    public static final int EVENT_TRAVERSEMATERIAL_ACK= 7;
    public static final int EVENT_GETMATERIAL_ACK     = 8;
    public static final int EVENT_GETMATERIAL_CUSTOM_ACK     = 9;
    public static final int EVENT_GETMATERIAL_MARK_ACK     = 10;

    public static final int EVENT_LABLE_NOTIFY        = 11;


    /**
     * Result codes returned by the sender methods; RESULT_SND_FAIL is never returned, only
     * delivered through the callback when retries run out, and handlers pass the device's own
     * result byte through unchanged when it is not zero.
     */
    public static final int RESULT_OK                 = 0;
    public static final int RESULT_BUSY               = 1;
    public static final int RESULT_BLUETOOTH_ERROR    = 2;
    public static final int RESULT_PARAM_WRONG        = 3;
    public static final int RESULT_SND_FAIL           = 100;

    /**
     * True from a successful send until the matching acknowledgement arrives or retries are
     * exhausted; it enforces one outstanding request and also gates the resend thread.
     */
    private static boolean busy = false;

    /**
     * Ring buffer of received bytes: rcvData writes at rcvBufTail, dataProcess consumes from
     * rcvBufHead, and head equal to tail means empty, so at most RCV_BUF_SIZE-1 bytes are held.
     */
    private static byte[] rcvBuf;
    private static int rcvBufHead;
    private static int rcvBufTail;

    /**
     * Scratch copy of one complete frame; 512 bytes exceed the largest possible frame of 255+7
     * bytes because the length field is a single byte.
     */
    private static byte[] procMsg;

    private static final int RCV_BUF_SIZE = 4096;
    /**
     * Last frame built by a sender; each sender replaces the array, and the resend thread sends
     * whatever it holds.
     */
    static byte[] sndMsg;
    /**
     * Wraps from 255 to 0; it advances only when an acknowledgement is accepted or retries fail,
     * so a resent frame keeps the same sequence byte.
     */
    private static int sndSeq;                   // current msg's seq
    /**
     * Event code reported with RESULT_SND_FAIL if the outstanding request times out.
     */
    private static int curEvent;

    /**
     * Counted in 100 ms ticks of the resend thread; senders set 15 and each resend sets 10.
     */
    private static int timeout;
    /**
     * Number of resends already made for the current frame; reset to 0 by each successful send.
     */
    private static int resend;
    private static final int MSG_RESEND_TIMES = 3;

    static int sndMsgLen;
    /**
     * Command of the outstanding request; a reply carrying a different command is ignored by its
     * handler.
     */
    private static int curCmd;
    static CallBack callBack;
    private static String TAG = "PROTOCOL_UTIL";
    /**
     * Command bytes placed at frame offset 2; replies carry the same byte, which msgHandle
     * switches on.
     */
    private static final int CMD_GETVER            = 0;
    private static final int CMD_LOGIN             = 1;
    private static final int CMD_LOGOUT            = 2;
    private static final int CMD_HANDSHAKE         = 3;
    private static final int CMD_CALLLABLE         = 4;
    private static final int CMD_LABLENOTIFY       = 5;
    private static final int CMD_GETSTOCK          = 6;
    private static final int CMD_GETCATEGORY       = 8;
    private static final int CMD_TRAVERSEMATERIAL  = 14;

    private static final int CMD_GETMATERIAL       = 18;
    private static final int CMD_GETMATERIAL_CUSTOM = 36;
    private static final int CMD_GETMATERIAL_MARK = 22;

    /**
     * Sets up buffers, the Bluetooth receive hook and the resend thread only on the first call,
     * detected by rcvBuf still being null; later calls do nothing, so no second thread starts.
     */
    static void init() {

        if (rcvBuf == null) {
            rcvBuf = new byte[RCV_BUF_SIZE];
            rcvBufHead = 0;
            rcvBufTail = 0;
            sndSeq = 0;
            procMsg = new byte[512];

            sndMsg = new byte[200];
            busy = false;

            // Each chunk from the Bluetooth layer is turned into a byte list by
            // SerialPortDataUtil.splicingData, copied into an array and fed to rcvData, which
            // parses frames on the same thread.
            BlueToothUtils.setCallBack(new BlueToothUtils.CallBack() {
                @Override
                public void onReceiveData(String dataString) {

                    List<Byte> byteData = SerialPortDataUtil.splicingData(dataString);

                    byte[] data = new byte[byteData.size()];
                    StringBuilder stringBuilder = new StringBuilder();

                    for (int i = 0; i < data.length; i++){
                        data[i] = byteData.get(i);
                        stringBuilder.append(data[i]);
                    }

                    rcvData(data, byteData.size());
                }

                @Override
                public void onDisconnected() {

                }
            });

            // resends the pending message until it is acknowledged or the retries run out
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Trace with busy set after a send: timeout counts 15 down to 0, then the
                    // frame is resent with timeout 10 while resend goes 1, 2, 3, 4; at the next
                    // expiry resend is 4, above MSG_RESEND_TIMES, so the request fails after the
                    // original plus four resends, about 5.5 seconds in all.
                    while (true) {
                        try {
                            // An interrupted sleep is ignored and the tick simply comes early.
                            Thread.sleep(100);
                        } catch (Exception e) {

                        }

                        // Without an outstanding request the timer does not run.
                        if (busy == false) {
                            continue;
                        }

                        if (timeout > 0) {
                            timeout--;
                        }

                        if (timeout == 0) {

                            // Giving up advances sndSeq so a late reply to the abandoned frame no
                            // longer matches, and clears busy so a new request can be sent.
                            if (resend > MSG_RESEND_TIMES) {
                                busy = false;
                                resend = 0;
                                sndSeq++;
                                if (sndSeq > 255) {
                                    sndSeq = 0;
                                }
                                Log.w(TAG, "pro snd msg timeout!");

                                if (callBack != null) {
                                    callBack.onReceiveMsg(curEvent, RESULT_SND_FAIL, null, 0);
                                }

                            } else {
                                // The outcome of the resend is not checked; a failed send just
                                // waits for the next expiry.
                                BlueToothUtils.sendCommand(sndMsg);
                                timeout = 10;
                                resend++;
                            }
                        }
                    }

                }
            }).start();
        }
    }



    /**
     * Only one listener is kept; a later call replaces it, and with null set every reporting path
     * skips the notification because each checks for null first.
     */
    public static void setCallBack(CallBack callBack) {
        ProtocolUtil.callBack = callBack;
    }

    /**
     * Appends len bytes at the tail, wrapping at RCV_BUF_SIZE, then tries to parse. If the tail
     * would reach the head, tail steps back one slot so the byte just written and all remaining
     * input are discarded and unread data is not overwritten; e.g. head 10, tail 9 writes slot 9,
     * tail becomes 10, is set back to 9 and the loop stops.
     */
    static void rcvData(byte[] data, int len) {

        int tail = rcvBufTail;
        int head = rcvBufHead;

        for (int i = 0; i < len; i++) {
            rcvBuf[tail] = data[i];
            tail++;

            if (tail >= RCV_BUF_SIZE) {
                tail = 0;
            }

            if (tail == head) {
                // Stepping back from slot 0 wraps to the last slot.
                if(tail == 0){
                    tail = RCV_BUF_SIZE-1;
                }else{
                    tail--;
                }
                break;
            }

        }

        rcvBufTail = tail;

        dataProcess();
    }

    /**
     * Scans from head for the 0x55 0xAA start bytes, hands each complete frame to msgHandle and
     * stores the new head. It stops without consuming when fewer than 7 bytes, the smallest frame,
     * remain or when the declared frame is not fully buffered, so a split frame is finished by a
     * later rcvData call.
     */
    static void dataProcess(){
        int head = rcvBufHead;
        int tail = rcvBufTail;

        // Unread byte count with wraparound, e.g. head 4090 and tail 5 gives 5+4096-4090 = 11;
        // when head equals tail the formula gives 4096, but the loop condition below then stops at
        // once.
        int bufSize = tail>head? (tail-head):(tail+RCV_BUF_SIZE-head);
        if(bufSize < 7){
            return;
        }

        while(head != tail){

            int dataLen = tail>head? (tail-head):(tail+RCV_BUF_SIZE-head);
            if(dataLen < 7){
                break;
            }

            // A byte that does not start 0x55 0xAA is skipped one at a time.
            if(rcvBuf[head]==(byte)0x55){

                int index =  head+1;
                if(index>=RCV_BUF_SIZE){
                    index = 0;
                }
                if(rcvBuf[index]==(byte)0xAA){
                    procMsg[0] = (byte)0x55;
                    procMsg[1] = (byte)0xAA;

                    // Copies the command, sequence and length bytes; indices wrap around the end
                    // of the ring.
                    for(int i=0; i<3; i++){
                        index++;
                        if(index>=RCV_BUF_SIZE){
                            index = 0;
                        }
                        procMsg[i+2] = rcvBuf[index];
                    }

                    // Frame length is payload plus 7: two start bytes, command, sequence, length
                    // and two CRC bytes, e.g. a 3-byte payload makes a 10-byte frame.
                    int len = procMsg[4]&0xFF;
                    if(len >= 400){
                        head+=2;
                        if(head >= RCV_BUF_SIZE){
                            head -= RCV_BUF_SIZE;
                        }

                        break;
                    }

                    int totalLen = len + 7;
                    // Incomplete frame: head stays on the 0x55 so the whole frame is parsed again
                    // after more bytes arrive.
                    if(totalLen>dataLen){
                        break;
                    }

                    // Copies the payload and both CRC bytes, len+2 bytes, into procMsg from offset
                    // 5.
                    for(int i=0; i<len+2; i++){
                        index++;
                        if(index>=RCV_BUF_SIZE){
                            index = 0;
                        }
                        procMsg[i+5] = rcvBuf[index];
                    }

                    // msgHandle checks the CRC; a frame that fails there is still consumed here.
                    msgHandle(procMsg, totalLen);

                    // Moves head to the byte after the frame's last CRC byte.
                    index++;
                    if(index<RCV_BUF_SIZE){
                        head = index;
                    }
                    else{
                        head=0;
                    }

                }
                else{
                    // 0x55 not followed by 0xAA: head moves to the byte after the 0x55, which is
                    // examined next.
                    head = index;
                }

            }
            else{
                head++;
                if(head>=RCV_BUF_SIZE){
                    head=0;
                }
            }
        }

        // Only the head is written back; rcvData owns the tail.
        rcvBufHead = head;
    }
    /**
     * Reflected CRC-16 with initial value 0xFFFF and polynomial 0xA001 over len bytes from
     * data[start]; returns 0 for null data or zero length. Senders store the high byte first after
     * the payload, and msgHandle compares in the same order.
     */
    static int crc16(byte[]data, int start,int len){
        if (data == null || len == 0) {
            return 0;
        }
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= data[i + start] & 0xFF;
            for (int j = 0; j < 8; j++) {
                if ((crc & 1) != 0) {
                    crc = crc >> 1 ^ 0xA001;
                } else {
                    crc >>= 1;
                }

            }

        }
        return crc;
    }

    /**
     * Sends an empty-payload request of 7 bytes answered by rcvCmdDevVerAck. Like every sender it
     * sets busy before sending and clears it again if the Bluetooth send fails, leaving sndSeq
     * unchanged.
     */
    public static int sndGetVerReq() {
        if(busy){
            Log.w(TAG, "pro sndGetVerReq, but busy");
            return RESULT_BUSY;
        }

        busy = true;
        sndMsg = new byte[7];
        sndMsg[0] = (byte)0x55;
        sndMsg[1] = (byte)0xAA;
        sndMsg[2] = CMD_GETVER;
        sndMsg[3] = (byte)sndSeq;
        sndMsg[4] = 0;
        // The CRC covers offsets 2 to 4, which is payload length plus 3 bytes.
        long check = crc16(sndMsg, 2, 3);
        sndMsg[5] = (byte)((check>>8)&0xFF);
        sndMsg[6] = (byte)(check&0xFF);
        boolean ok = BlueToothUtils.sendCommand(sndMsg);
        // Retry state is armed only after a successful send: 15 ticks until the first resend.
        if(ok){
            resend = 0;
            curCmd = CMD_GETVER;
            curEvent = EVENT_GETVER_ACK;
            timeout = 15;
            return RESULT_OK;
        }else{
            busy = false;
            return RESULT_BLUETOOTH_ERROR;
        }

    }

    /**
     * Payload is 21 bytes: the user name's default-charset bytes, zero-padded or cut to 20, then
     * the timeout byte; the frame is 28 bytes with CRC over offsets 2 to 25. The timeout parameter
     * shadows the static retry counter, so it is only written into the frame; accepted values are
     * 1 to 60, and names over 20 characters are rejected before encoding.
     */
    static int proSndLogInReq(String usr, long timeout){
        if(busy){
            Log.w(TAG,"proSndLogInReq, but busy");
            return RESULT_BUSY;
        }
        if(usr == null){
            Log.w(TAG,"proSndLogInReq, usr null");
            return RESULT_PARAM_WRONG;
        }
        if(usr.length()>20){
            Log.w(TAG,"proSndLogInReq, usr len > 20.");
            return RESULT_PARAM_WRONG;
        }

        if(timeout > 60 || timeout==0){
            Log.w(TAG,"proSndLogInReq, timeout > 60 or timeout = 0.\r\n");
            return RESULT_PARAM_WRONG;
        }

        sndMsg = new byte[28];
        busy = true;
        sndMsg[0] = (byte)0x55;
        sndMsg[1] = (byte)0xAA;
        sndMsg[2] = CMD_LOGIN;
        sndMsg[3] = (byte)sndSeq;
        sndMsg[4] = 21;

        // Bytes beyond 20 are dropped and short names are padded with zeros.
        byte[] buf = usr.getBytes();
        for (int i=0; i<20; i++){
            if(i<buf.length){
                sndMsg[i+5] = buf[i];
            }else{
                sndMsg[i+5] = 0;
            }

        }
        sndMsg[25] = (byte) timeout;
        // 24 is the command, sequence and length bytes plus the 21-byte payload.
        long check = crc16(sndMsg, 2, 24);
        sndMsg[26] = (byte)((check>>8)&0xFF);
        sndMsg[27] = (byte)(check&0xFF);

        Log.i(TAG, "proSndLogInReq. usr %s"+usr);

        if(BlueToothUtils.sendCommand(sndMsg)){
            curCmd = CMD_LOGIN;
            curEvent = EVENT_LOGIN_ACK;
            resend = 0;
            return RESULT_OK;
        }else{
            busy = false;
            return RESULT_BLUETOOTH_ERROR;
        }
    }

    /**
     * Empty-payload request answered by rcvCmdHandShakeReq, with the same frame shape and retry
     * setup as sndGetVerReq.
     */
    public static int proSndHandShakeReq() {
        if(busy){
            return RESULT_BUSY;
        }
        busy = true;
        sndMsg = new byte[7];
        sndMsg[0] = (byte)0x55;
        sndMsg[1] = (byte)0xAA;
        sndMsg[2] = CMD_HANDSHAKE;
        sndMsg[3] = (byte)sndSeq;
        sndMsg[4] = 0;

        long check = crc16(sndMsg, 2, 3);
        sndMsg[5] = (byte)((check>>8)&0xFF);
        sndMsg[6] = (byte)(check&0xFF);

        Log.i(TAG, "proSndHandShakeReq. seq "+sndSeq);

        if(BlueToothUtils.sendCommand(sndMsg)){
            curCmd = CMD_HANDSHAKE;
            curEvent = EVENT_HANDSHAKE_ACK;
            resend = 0;
            timeout = 15;
            return RESULT_OK;
        }else{
            busy = false;
            return RESULT_BLUETOOTH_ERROR;
        }

    }

    /**
     * Payload is a count byte followed by 6 bytes per card: the card number big-endian in 4 bytes,
     * then mode and seconds as single bytes. For 3 cards the length byte is 19, the frame 26
     * bytes, and the CRC covers 22 bytes and lands at offsets 24 and 25. The 40-card limit keeps
     * the length byte at most 241; both argument checks leave busy untouched.
     */
    static int proSndCallLableReq(Card[]cards){

        if(cards == null){
            return RESULT_PARAM_WRONG;
        }

        if(busy){
            return RESULT_BUSY;
        }
        if(cards.length >40){
            return RESULT_PARAM_WRONG;
        }

        busy = true;
        sndMsg = new byte[cards.length*6+8];

        sndMsg[0] = (byte)0x55;
        sndMsg[1] = (byte)0xAA;
        sndMsg[2] = CMD_CALLLABLE;
        sndMsg[3] = (byte)sndSeq;
        sndMsg[4] = (byte)(cards.length*6+1);
        sndMsg[5] = (byte)cards.length;

        Log.i(TAG, "proSndCallLableReq.");

        for(int i=0; i<cards.length; i++){
            sndMsg[i*6+6+0] = (byte)(cards[i].cardNo>>24 );
            sndMsg[i*6+6+1] = (byte)(cards[i].cardNo>>16);
            sndMsg[i*6+6+2] = (byte)(cards[i].cardNo>>8 );
            sndMsg[i*6+6+3] = (byte)(cards[i].cardNo>>0);

            sndMsg[i*6+6+4] = (byte)cards[i].mode;
            sndMsg[i*6+6+5] = (byte)cards[i].sencods;
        }

        // Offsets derive from the length byte, masked to 0-255 because Java bytes are signed.
        long check = crc16(sndMsg, 2, (sndMsg[4]&0xff)+3);
        sndMsg[(sndMsg[4]&0xff)+5] = (byte)((check>>8)&0xFF);
        sndMsg[(sndMsg[4]&0xff)+6] = (byte)(check&0xFF);

        if(BlueToothUtils.sendCommand(sndMsg)){
            curCmd = CMD_CALLLABLE;
            curEvent = EVENT_CALLLABLE_ACK;
            timeout = 15;
            resend = 0;
            return RESULT_OK;
        }else{
            busy = false;
            return RESULT_BLUETOOTH_ERROR;
        }
    }

    /**
     * Empty-payload request answered by rcvCmdStockReq, which expects four 30-byte names.
     */
    public static int proSndStockNameReq(){

        if(busy){
            return RESULT_BUSY;
        }
        busy = true;
        sndMsg = new byte[7];
        sndMsg[0] = (byte)0x55;
        sndMsg[1] = (byte)0xAA;
        sndMsg[2] = CMD_GETSTOCK;
        sndMsg[3] = (byte)sndSeq;
        sndMsg[4] = 0;

        long check = crc16(sndMsg, 2, 3);
        sndMsg[5] = (byte)((check>>8)&0xFF);
        sndMsg[6] = (byte)(check&0xFF);

        Log.i(TAG, "proSndStockNameReq.\r\n");

        if(BlueToothUtils.sendCommand(sndMsg)){
            curCmd = CMD_GETSTOCK;
            curEvent = EVENT_GETSTOCK_ACK;
            resend = 0;
            timeout = 15;
            return RESULT_OK;
        }else{
            busy = false;
            return RESULT_BLUETOOTH_ERROR;
        }
    }

    /**
     * Payload is three single bytes: kind 0-3, offset and num. Range checks run before the busy
     * check, so rejected arguments never mark the link busy; the reply is decoded by
     * rcvCmdGetCategory.
     */
    public static int proSndCategoryReq( long kind, long offset, long num ) {


        if(kind>3){
            return RESULT_PARAM_WRONG;
        }

        //offs: 0-31, num : 0-7
        if(offset>=32){
            return RESULT_PARAM_WRONG;
        }

        if(num>7){
            return RESULT_PARAM_WRONG;
        }

        if(busy){
            return RESULT_BUSY;
        }
        busy = true;
        sndMsg = new byte[10];
        sndMsg[0] = (byte)0x55;
        sndMsg[1] = (byte)0xAA;
        sndMsg[2] = CMD_GETCATEGORY;
        sndMsg[3] = (byte)sndSeq;
        sndMsg[4] = 3;

        sndMsg[5] = (byte)kind;
        sndMsg[6] = (byte)offset;
        sndMsg[7] = (byte)num;

        long check = crc16(sndMsg, 2, 6);
        sndMsg[8] = (byte)((check>>8)&0xFF);
        sndMsg[9] = (byte)(check&0xFF);

        Log.i(TAG, "proSndCategoryReq.\r\n");
        if(BlueToothUtils.sendCommand(sndMsg)){
            curCmd = CMD_GETCATEGORY;
            curEvent = EVENT_GETCATEGORY_ACK;
            resend = 0;
            timeout = 15;
            return RESULT_OK;
        }else{
            busy = false;
            return RESULT_BLUETOOTH_ERROR;
        }
    }

    /**
     * Payload is five bytes: kind, page, address as two big-endian bytes, and count; e.g. address
     * 300 becomes 0x01, 0x2C. rcvCmdTraverseMaterialReq decodes the reply and accepts at most 126
     * ids, matching the count limit here.
     */
    public static int proTraverseMaterialReq( long kind, long page,
                                      long address, long count ) {

        if(kind>3){
            return RESULT_PARAM_WRONG;
        }

        //页号 0-32
        if(page>32){
            return RESULT_PARAM_WRONG;
        }
        //起始地址 0-4095
        if(address>=4096){
            return RESULT_PARAM_WRONG;
        }

        //数量 1-126
        if(count==0 || count > 126){
            return RESULT_PARAM_WRONG;
        }

        if(busy){
            return RESULT_BUSY;
        }

        busy = true;
        sndMsg = new byte[12];
        sndMsg[0] = (byte)0x55;
        sndMsg[1] = (byte)0xAA;
        sndMsg[2] = CMD_TRAVERSEMATERIAL;
        sndMsg[3] = (byte)sndSeq;
        sndMsg[4] = 5;

        sndMsg[5] = (byte)kind;
        sndMsg[6] = (byte)page;
        sndMsg[7] = (byte)(address>>8);
        sndMsg[8] = (byte)address;
        sndMsg[9] = (byte)count;

        long check = crc16(sndMsg, 2, 8);
        sndMsg[10] = (byte)((check>>8)&0xFF);
        sndMsg[11] = (byte)(check&0xFF);

        Log.i(TAG, "proTraverseMaterialReq.\r\n");
        if(BlueToothUtils.sendCommand(sndMsg)){
            curCmd = CMD_TRAVERSEMATERIAL;
            curEvent = EVENT_TRAVERSEMATERIAL_ACK;
            resend = 0;
            timeout = 15;
            return RESULT_OK;
        }else{
            busy = false;
            return RESULT_BLUETOOTH_ERROR;
        }
    }

    /**
     * Asks for one material record: a kind byte, then the id as two big-endian bytes, accepted up
     * to 4095; rcvCmdMaterialReq decodes the 210-byte reply.
     */
    public static int proMaterialReq( long kind, long materialId ) {

        if(kind>3){
            return RESULT_PARAM_WRONG;
        }

        if(materialId>4095){
            return RESULT_PARAM_WRONG;
        }

        if(busy){
            return RESULT_BUSY;
        }

        busy = true;
        sndMsg = new byte[10];
        sndMsg[0] = (byte)0x55;
        sndMsg[1] = (byte)0xAA;
        sndMsg[2] = CMD_GETMATERIAL;
        sndMsg[3] = (byte)sndSeq;
        sndMsg[4] = 3;

        sndMsg[5] = (byte)kind;
        sndMsg[6] = (byte)(materialId>>8);
        sndMsg[7] = (byte)materialId;

        long check = crc16(sndMsg, 2, 6);
        sndMsg[8] = (byte)((check>>8)&0xFF);
        sndMsg[9] = (byte)(check&0xFF);

        Log.i(TAG, "proMaterialReq.\r\n");
        if(BlueToothUtils.sendCommand(sndMsg)){
            curCmd = CMD_GETMATERIAL;
            curEvent = EVENT_GETMATERIAL_ACK;
            resend = 0;
            timeout = 15;
            return RESULT_OK;
        }else{
            busy = false;
            return RESULT_BLUETOOTH_ERROR;
        }

    }

    /**
     * Same frame as proMaterialReq with a different command, but the id must be below 4095, so
     * 4095 itself is rejected; rcvCmdGetMaterailMark decodes the returned text.
     */
    public static int proMaterialMarkReq( long kind,long materialId ) {

        if(kind>3 ) {
            return RESULT_PARAM_WRONG;
        }

        if(materialId>=4095){
            return RESULT_PARAM_WRONG;
        }

        if(busy){
            return RESULT_BUSY;
        }

        busy = true;
        sndMsg = new byte[10];
        sndMsg[0] = (byte)0x55;
        sndMsg[1] = (byte)0xAA;
        sndMsg[2] = CMD_GETMATERIAL_MARK;
        sndMsg[3] = (byte)sndSeq;
        sndMsg[4] = 3;

        sndMsg[5] = (byte)kind;
        sndMsg[6] = (byte)(materialId>>8);
        sndMsg[7] = (byte)materialId;

        long check = crc16(sndMsg, 2, 6);
        sndMsg[8] = (byte)((check>>8)&0xFF);
        sndMsg[9] = (byte)(check&0xFF);
        Log.i( TAG, "\r\n proMaterialMarkReq. " );

        if(BlueToothUtils.sendCommand(sndMsg)){
            curCmd = CMD_GETMATERIAL_MARK;
            curEvent = EVENT_GETMATERIAL_MARK_ACK;
            resend = 0;
            timeout = 15;
            return RESULT_OK;
        }else{
            busy = false;
            return RESULT_BLUETOOTH_ERROR;
        }

    }

    /**
     * One-byte payload holding index 0-3, giving an 8-byte frame with CRC over 4 bytes;
     * rcvCmdGetMaterailCustom decodes five 20-byte strings from the reply.
     */
    public static int proMaterialCustomReq( long index ) {


        if(index>3  ) {
            return RESULT_PARAM_WRONG;
        }

        if(busy){
            return RESULT_BUSY;
        }

        busy = true;
        sndMsg = new byte[8];
        sndMsg[0] = (byte)0x55;
        sndMsg[1] = (byte)0xAA;
        sndMsg[2] = CMD_GETMATERIAL_CUSTOM;
        sndMsg[3] = (byte)sndSeq;
        sndMsg[4] = 1;

        sndMsg[5] = (byte)index;

        long check = crc16(sndMsg, 2, 4);
        sndMsg[6] = (byte)((check>>8)&0xFF);
        sndMsg[7] = (byte)(check&0xFF);

        Log.i(TAG, "proMaterialCustomReq.\r\n");
        if(BlueToothUtils.sendCommand(sndMsg)){
            curCmd = CMD_GETMATERIAL_CUSTOM;
            curEvent = EVENT_GETMATERIAL_CUSTOM_ACK;
            resend = 0;
            timeout = 15;
            return RESULT_OK;
        }else{
            busy = false;
            return RESULT_BLUETOOTH_ERROR;
        }

    }

    /**
     * No sender builds this command, and msgHandle ignores replies carrying it.
     */
    public static int getCmdLogout(){
        return CMD_LOGOUT;
    }

    /**
     * Reply handlers share one order: drop the reply if its sequence byte or command differs from
     * the outstanding request or its payload is too short, leaving busy set so the resend thread
     * keeps trying; otherwise advance sndSeq, clear busy and report. A successful version reply
     * holds a 4-byte big-endian device id, two version bytes and an optional zero-terminated name
     * of up to 30 bytes, so 7 to 37 bytes are accepted.
     */
    static void rcvCmdDevVerAck(byte[]msg, int len, int seq){
        if(seq != sndSeq){
            Log.w(TAG, "rcvCmdDevVerAck but seq wrong.");
            return;
        }

        if(curCmd != CMD_GETVER){
            Log.w(TAG, "rcvCmdDevVerAck but cur cmd wrong " + curCmd);
            return;
        }

        if(len < 1){
            Log.w(TAG, "pro rcvCmdDevVerAck, but data wrong");
            return;
        }

        if(msg[0] == RESULT_OK){
            if(len>37 || len <7){
                Log.w(TAG, "pro rcvCmdDevVerAck, but data wrong");
                return;
            }
        }

        sndSeq++;
        if(sndSeq > 255){
            sndSeq = 0;
        }

        busy = false;

        if(msg[0] == RESULT_OK){
            long  devId = ((long)(msg[1]&0xFF)<<24)+
            ((long)(msg[2]&0xFF)<<16)+
            ((long)(msg[3]&0xFF)<<8)+
            ((long)(msg[4]&0xFF)<<0);
            // Major and minor bytes become text such as 1.05 for bytes 1 and 5.
            String  vs = String.format( "%d.%02d",msg[5],msg[6]);

            byte[] buf = new byte[30];
            int mcuLen = 0;
            for(int i=0; i<30; i++){
                // Stops at the payload end or at a zero byte, whichever comes first.
                if(7+i >= len || msg[i+7]==0){
                    break;
                }
                buf[i] = msg[i+7];
                mcuLen++;
            }
            String mcuVer = "";

            try {
                // A failed decode leaves mcuVer empty.
                mcuVer = new String(buf, 0, mcuLen, "gb2312");
            } catch (Exception e) {
            }

            // The device id is delivered as decimal text, not as a number.
            Object []data = new Object[3];
            data[0] = ""+devId;
            data[1] = vs;
            data[2] = mcuVer;
            if(callBack!=null){
                callBack.onReceiveMsg(EVENT_GETVER_ACK, RESULT_OK, data, 3);
            }

        }else{
            if(callBack!=null){
                callBack.onReceiveMsg(EVENT_GETVER_ACK, msg[0], null, 0);
            }
        }

    }

    /**
     * Result byte 0 needs at least 6 bytes and yields two values as decimal text: byte 1 unsigned
     * and a 32-bit big-endian value from bytes 2-5. Any other result byte needs at least 2 bytes
     * and yields the zero-terminated GB2312 text after it, reported with that result byte as the
     * result code.
     */
    static void rcvCmdLoginAck( byte[] msg, int len, int seq ) {

        if(seq != sndSeq){
            Log.w(TAG, "rcvCmdLoginAck but seq wrong.");
            return;
        }

        if(curCmd != CMD_LOGIN){
            Log.w(TAG, "rcvCmdLoginAck but cur cmd wrong " + curCmd);
            return;
        }

        if(len < 2 || (msg[0] == 0 && len < 6)){
            Log.w(TAG, "rcvCmdLoginAck but data wrong, len:" + len);
            return;
        }

        sndSeq++;
        if(sndSeq > 255){
            sndSeq = 0;
        }

        busy = false;


        if(callBack!=null){
            if( msg[0]!=0 ){
                Object []data = new Object[1];
                // The buffer size len-1 equals the byte count after the result byte, so the copy
                // stays inside it.
                byte[] buf = new byte[len-1];
                int mcuLen = 0;
                for(int i=0; i<len-1; i++){
                    if( msg[i+1]==0){
                        break;
                    }
                    buf[i] = msg[i+1];
                    mcuLen++;
                }

                String usrName = "";
                try {
                    usrName = new String(buf, 0, mcuLen, "gb2312");

                } catch (Exception ignored) {

                }
                data[0] = usrName;

                callBack.onReceiveMsg(EVENT_LOGIN_ACK, msg[0], data, 1);
            }else{
                Object []data = new Object[2];
                data[0] = (msg[1]&0xFF)+"";
                data[1] =""+ (((long)(msg[2]&0xFF)<<24)+
                        ((long)(msg[3]&0xFF)<<16)+
                        ((long)(msg[4]&0xFF)<<8)+
                        ((long)(msg[5]&0xFF)<<0));
                callBack.onReceiveMsg(EVENT_LOGIN_ACK, RESULT_OK, data, 2);
            }
        }
    }

    /**
     * Same checks and success layout as the zero-result branch of the login reply; a nonzero
     * result is reported without data.
     */
    static void rcvCmdHandShakeReq( byte[] msg, int len, int seq ) {
        if( seq != sndSeq ) {
            Log.w( TAG, "rcvCmdHandShakeReq but seq wrong." );
            return;
        }

        if( curCmd != CMD_HANDSHAKE) {
            Log.w( TAG, "rcvCmdHandShakeReq but cur cmd wrong " + curCmd);
            return;
        }

        if( len < 1 || (msg[0]==0 && len < 6) ) {
            Log.w( TAG, "rcvCmdHandShakeReq but data wrong, len:" + len);
            return;
        }

        sndSeq++;
        if( sndSeq > 255 ) {
            sndSeq = 0;
        }

        busy = false;

        if(callBack!=null){
            if( msg[0]==0 ){
                Object []data = new Object[2];
                data[0] = (msg[1]&0xFF)+"";
                data[1] =""+ (((long)(msg[2]&0xFF)<<24)+
                        ((long)(msg[3]&0xFF)<<16)+
                        ((long)(msg[4]&0xFF)<<8)+
                        ((long)(msg[5]&0xFF)<<0));
                callBack.onReceiveMsg(EVENT_HANDSHAKE_ACK, RESULT_OK, data, 2);
            }else{
                callBack.onReceiveMsg(EVENT_HANDSHAKE_ACK, msg[0], null, 0);
            }
        }
    }

    /**
     * Only the result byte is used, passed straight to the callback.
     */
    static void rcvCmdCallLableAck( byte[]msg, int len, int seq ){

        if( seq != sndSeq ) {
            Log.w( TAG, "rcvCmdCallLableAck but seq wrong." );
            return;
        }

        if( curCmd != CMD_CALLLABLE) {
            Log.w( TAG, "rcvCmdCallLableAck but cur cmd wrong " + curCmd);
            return;
        }

        if( len < 1 ) {
            Log.w( TAG, "rcvCmdCallLableAck but data wrong, len:" + len);
            return;
        }

        sndSeq++;
        if( sndSeq > 255 ) {
            sndSeq = 0;
        }

        busy = false;

        if(callBack!=null){
            callBack.onReceiveMsg(EVENT_CALLLABLE_ACK, msg[0], null, 0);
        }
    }

    /**
     * On success four 30-byte names follow the result byte, hence the 121-byte minimum; each is
     * cut at its first zero byte. The shared buffer is reused, with mcuLen limiting each string to
     * its own bytes, and a slot whose decoding throws stays null.
     */
    static void rcvCmdStockReq(byte[]msg, int len, int seq){

        if( seq != sndSeq ) {
            Log.w( TAG, "rcvCmdStockReq but seq wrong." );
            return;
        }

        if( curCmd != CMD_GETSTOCK) {
            Log.w( TAG, "rcvCmdStockReq but cur cmd wrong " + curCmd);
            return;
        }

        if( len < 1 || (msg[0]==0 && len < 121) ) {
            Log.w( TAG, "rcvCmdStockReq but data wrong, len:" + len);
            return;
        }

        sndSeq++;
        if( sndSeq > 255 ) {
            sndSeq = 0;
        }

        busy = false;

        if(callBack!=null){
            if( msg[0]==0 ){
                Object []data = new Object[4];

                String[] names = new String[4];
                byte[] buf = new byte[30];
                for( int i=0; i<4; i++ ) {
                    int mcuLen = 0;
                    for(int j=0; j<30; j++){
                        if(msg[1+i*30+j]==0){
                            break;
                        }
                        buf[j] = msg[1+i*30+j];
                        mcuLen++;
                    }
                    try {
                        names[i] = new String(buf, 0, mcuLen, "gb2312");
                    } catch (Exception e) {

                    }
                    data[i] = names[i];
                }

                callBack.onReceiveMsg(EVENT_GETSTOCK_ACK, msg[0], data, 4);
            }else{
                callBack.onReceiveMsg(EVENT_GETSTOCK_ACK, msg[0], null, 0);
            }
        }

    }

    /**
     * A successful payload is the result byte, a byte this handler does not read, the name count
     * and count 30-byte names, so its length must equal count*30+3, e.g. 63 for two names. Counts
     * above 7 are rejected after the length check; the callback's len is the count, and unused
     * slots of the 7-slot array stay null.
     */
    static void rcvCmdGetCategory(byte[]msg, int len, int seq){

        if( seq != sndSeq ) {
            Log.w( TAG, "rcvCmdGetCategory but seq wrong." );
            return;
        }

        if( curCmd != CMD_GETCATEGORY) {
            Log.w( TAG, "rcvCmdGetCategory but cur cmd wrong " + curCmd);
            return;
        }

        if( len < 1 || (msg[0]==0 && len < 3) ) {
            Log.w( TAG, "rcvCmdGetCategory but data wrong, len:" + len);
            return;
        }

        if(msg[0]==0){
            if(len!=(msg[2]&0xFF)*30+3){
                Log.w( TAG, "rcvCmdGetCategory but data wrong " +(msg[2]&0xFF) + ", len:" + len);
                return;
            }
            if(msg[2]>7){
                Log.w( TAG, "rcvCmdGetCategory but category num wrong " + curCmd);
                return;
            }
        }

        sndSeq++;
        if( sndSeq > 255 ) {
            sndSeq = 0;
        }

        busy = false;

        if(callBack!=null){
            if( msg[0]==0 ){

                Object[] data = new Object[7];
                byte[] buf = new byte[30];

                String[] category = new String[32];
                for(int i=0; i<(msg[2]&0xFF); i++){
                    int mcuLen = 0;
                    for(int j=0; j<30; j++){
                        if(msg[3+i*30+j]==0){
                            break;
                        }
                        buf[j] = msg[3+i*30+j];
                        mcuLen++;
                    }

                    try {
                        category[i] = new String(buf, 0, mcuLen, "gb2312");
                    } catch (Exception e) {
                        category[i] = "";
                    }
                    data[i] = category[i];
                }

                callBack.onReceiveMsg(EVENT_GETCATEGORY_ACK, msg[0], data, msg[2]&0xFF);
            }else{
                callBack.onReceiveMsg(EVENT_GETCATEGORY_ACK, msg[0], null, 0);
            }

        }

    }

    /**
     * A successful payload is the result byte, an id count and count big-endian 2-byte ids, so its
     * length must equal count*2+2; e.g. three ids need 8 bytes. Ids are delivered as Long values
     * in a 126-slot array, with len set to the count.
     */
    static void rcvCmdTraverseMaterialReq(byte[]msg, int len, int seq){

        if( seq != sndSeq ) {
            Log.w( TAG, "rcvCmdTraverseMaterialReq but seq wrong." );
            return;
        }

        if( curCmd != CMD_TRAVERSEMATERIAL) {
            Log.w( TAG, "rcvCmdTraverseMaterialReq but cur cmd wrong " + curCmd);
            return;
        }

        if( len < 1 || (msg[0]==0 && len < 2) ) {
            Log.w( TAG, "rcvCmdTraverseMaterialReq but data wrong, len:" + len);
            return;
        }

        if(msg[0]==0){
            if(len!=(msg[1]&0xFF)*2+2){
                Log.w( TAG, "rcvCmdTraverseMaterialReq but data wrong " + curCmd);

                return;
            }

            if((msg[1]&0xFF)>126){
                Log.w( TAG, "rcvCmdTraverseMaterialReq but material num wrong " + curCmd);

                return;
            }
        }

        sndSeq++;
        if( sndSeq > 255 ) {
            sndSeq = 0;
        }

        busy = false;

        if(callBack!=null){
            if( msg[0]==0 ){

                Object[] data = new Object[126];
                Long[] ids = new Long[126];
                // The signed count byte is at most 126 here, so it reads as a positive number.
                for(int i=0; i<msg[1]; i++){
                    ids[i] = (long)((msg[i*2+2]&0xFF))<<8;
                    ids[i] += msg[i*2+1+2]&0xFF;
                    data[i] = ids[i];
                }

                callBack.onReceiveMsg(EVENT_TRAVERSEMATERIAL_ACK, msg[0], data, msg[1]);

            }else{
                callBack.onReceiveMsg(EVENT_TRAVERSEMATERIAL_ACK, msg[0], null, 0);
            }
        }
    }

    /**
     * Decodes a fixed 210-byte layout after the result byte; byte 1 is not read. Zero-terminated
     * GB2312 text: name at 2, spec at 33 and code at 75, each 30 bytes, and five 20-byte custom
     * strings at 109, 129, 149, 169 and 189. Bytes 32 and 209 go to unit and descLen; big-endian
     * 4-byte integers at 63, 67, 71 and 105 go to countMin, countMax, rfId and count.
     */
    static void rcvCmdMaterialReq( byte[] msg, int len, int seq ) {

        if(seq != sndSeq){
            Log.w(TAG, "rcvCmdMaterialReq but seq wrong.");
            return;
        }

        if(curCmd != CMD_GETMATERIAL){
            Log.w(TAG, "rcvCmdMaterialReq but cur cmd wrong " + curCmd);
            return;
        }

        if(len < 1 || (msg[0]==0 && len < 210)){
            Log.w(TAG, "rcvCmdMaterialReq but data wrong, len:" + len);
            return;
        }

        sndSeq++;
        if(sndSeq > 255){
            sndSeq = 0;
        }

        busy = false;

        if(callBack!=null){
            if( msg[0]==0 ){
                Object []data = new Object[1];

                Material material = new Material();
                byte[]buf = new byte[30];
                int mcuLen = 0;
                for( int i=0; i<30; i++ ) {
                    if( msg[i+2]==0 ) {
                        break;
                    }
                    buf[i] = msg[i+2];
                    mcuLen++;
                }
                try {
                    material.name = new String(buf, 0, mcuLen, "gb2312");
                } catch (Exception e) {
                    material.name = "";
                }

                material.unit = msg[32];

                mcuLen = 0;
                for(int i=0; i<30; i++ ) {
                    if( msg[i+33]==0 ){
                        break;
                    }
                    buf[i] = msg[i+33];
                    mcuLen++;
                }
                try {
                    material.spec = new String(buf, 0, mcuLen, "gb2312");
                } catch (Exception e) {
                    material.spec = "";
                }

                // These two and count are assembled in int arithmetic, so their range is that of a
                // signed 32-bit int; rfId is assembled from longs and covers 0 to 2^32-1.
                material.countMin = ((msg[63]&0xFF)<<24)+((msg[64]&0xFF)<<16)+((msg[65]&0xFF)<<8)+((msg[66]&0xFF)<<0);
                material.countMax = ((msg[67]&0xFF)<<24)+((msg[68]&0xFF)<<16)+((msg[69]&0xFF)<<8)+((msg[70]&0xFF)<<0);
                material.rfId = ((long)(msg[71]&0xFF)<<24)+
                        ((long)(msg[72]&0xFF)<<16)+
                        ((long)(msg[73]&0xFF)<<8)+
                        ((long)(msg[74]&0xFF)<<0);

                // No category mask or description text is read from this reply; only the
                // description length is kept.
                material.categoryMask = 0;

                mcuLen = 0;

                for(int i=0; i<30; i++ ) {
                    if( msg[i+75]==0 ) {
                        break;
                    }
                    buf[i] = msg[i+75];
                    mcuLen++;
                }
                try {
                    material.code = new String(buf, 0, mcuLen, "gb2312");
                } catch (Exception e) {
                    material.code = "";
                }

                material.count = ((msg[105]&0xFF)<<24)+((msg[106]&0xFF)<<16)+((msg[107]&0xFF)<<8)+((msg[108]&0xFF)<<0);

                byte[]buf0 = new byte[20];
                mcuLen = 0;
                for(int i=0; i<20; i++ ) {
                    if( msg[i+109]==0 ) {
                        break;
                    }
                    buf0[i] = msg[i+109];
                    mcuLen++;
                }
                try {
                    material.custom0 = new String(buf0, 0, mcuLen, "gb2312");
                } catch (Exception e) {
                    material.custom0 = "";
                }

                mcuLen = 0;
                for( int i=0; i<20; i++ ) {
                    if( msg[i+129]==0 ){
                        break;
                    }
                    buf0[i] = msg[i+129];
                    mcuLen++;
                }
                try {
                    material.custom1 = new String(buf0, 0, mcuLen, "gb2312");
                } catch (Exception e) {
                    material.custom1 = "";
                }

                mcuLen = 0;
                for( int i=0; i<20; i++ ) {
                    if( msg[i+149]==0 ){
                        break;
                    }
                    buf0[i] = msg[i+149];
                    mcuLen++;
                }

                try {
                    material.custom2 = new String(buf0, 0, mcuLen, "gb2312");
                } catch (Exception e) {
                    material.custom2 = "";
                }

                mcuLen = 0;
                for( int i=0; i<20; i++ ) {
                    if( msg[i+169]==0 ){
                        break;
                    }
                    buf0[i] = msg[i+169];
                    mcuLen++;
                }
                try {
                    material.custom3 = new String(buf0, 0, mcuLen, "gb2312");
                } catch (Exception e) {
                    material.custom3 = "";
                }

                mcuLen = 0;
                for( int i=0; i<20; i++ ) {
                    if( msg[i+189]==0 ){
                        break;
                    }
                    buf0[i] = msg[i+189];
                    mcuLen++;
                }
                try {
                    material.custom4 = new String(buf0, 0, mcuLen, "gb2312");
                } catch (Exception e) {
                    material.custom4 = "";
                }

                material.desc = "";
                material.descLen = msg[209];

                data[0] = material;

                Log.w(TAG, "rcvCmdMaterialReq materialName: " + material.name + ", material count: " + material.count);
                callBack.onReceiveMsg(EVENT_GETMATERIAL_ACK, msg[0], data, 1);
            }else{
                callBack.onReceiveMsg(EVENT_GETMATERIAL_ACK, msg[0], null, 0);
            }
        }

    }

    /**
     * On success byte 1 gives the mark's length and the text starts at byte 2; copying stops at
     * that length, at 250 bytes, at the payload end or at a zero byte. A success reply holding
     * only the result byte yields an empty mark.
     */
    static void rcvCmdGetMaterailMark( byte[] msg, int len, int seq ) {

        if( seq != sndSeq ) {
        Log.w( TAG, "rcvCmdGetMaterailMark but seq wrong." );
        return;
    }

        if( curCmd != CMD_GETMATERIAL_MARK ) {
        Log.w( TAG, "rcvCmdGetMaterailMark but cur cmd wrong " + curCmd);
        return;
    }

        if( len < 1 ) {
        Log.w( TAG, "rcvCmdGetMaterailMark but data wrong, len:" + len);
        return;
    }

        sndSeq++;
        if( sndSeq > 255 ) {
        sndSeq = 0;
    }

        busy = false;

        if(callBack!=null){
        if( msg[0]==0 ){
            Object []data = new Object[1];
            String mark = "";
            if(len>1){

                byte[] buf = new byte[250];
                int mcuLen = 0;
                for(int i=0; i<(msg[1]&0xFF) && i<buf.length; i++){
                    if(i+2>=len||msg[i+2]==0){
                        break;
                    }
                    buf[i] = msg[i+2];
                    mcuLen++;
                }

                try {
                    mark = new String(buf, 0, mcuLen, "gb2312");
                } catch (Exception e) {

                }
            }

            Log.w(TAG, "rcvCmdGetMaterailMark "+ mark);
            data[0] = mark;
            callBack.onReceiveMsg(EVENT_GETMATERIAL_MARK_ACK, msg[0], data, 1);
        }else{
            callBack.onReceiveMsg(EVENT_GETMATERIAL_MARK_ACK, msg[0], null, 0);
        }
    }
}


    /**
     * Five 20-byte zero-terminated strings follow the result byte, hence at least 101 bytes; a
     * string that fails to decode becomes empty.
     */
    static void rcvCmdGetMaterailCustom( byte[] msg, int len, int seq ) {

        if( seq != sndSeq ) {
        Log.w( TAG, "rcvCmdGetMaterailCustom but seq wrong ("+sndSeq+  ")." );
        return;
    }

        if( curCmd != CMD_GETMATERIAL_CUSTOM) {
        Log.w( TAG, "rcvCmdGetMaterailCustom but cur cmd wrong " + curCmd);
        return;
    }

        if( len < 1 || (msg[0]==0 && len < 101) ) {
        Log.w( TAG, "rcvCmdGetMaterailCustom but data wrong, len:" + len);
        return;
    }

        sndSeq++;
        if( sndSeq > 255 ) {
        sndSeq = 0;
    }

        busy = false;


        if(callBack!=null){
        if( msg[0]==0 ){

            Object[] data = new Object[5];
            String[] custom = new String[5];
            byte[] buf = new byte[20];
            for(int i=0; i<5; i++){
                int mcuLen = 0;
                for(int j=0; j<20; j++){
                    if(msg[i*20+1+j]==0){
                        break;
                    }
                    buf[j] = msg[i*20+1+j];
                    mcuLen++;
                }
                try {
                    custom[i] = new String(buf, 0, mcuLen, "gb2312");
                } catch (Exception e) {
                    custom[i] = "";
                }
                data[i] = custom[i];
            }


            callBack.onReceiveMsg(EVENT_GETMATERIAL_CUSTOM_ACK, msg[0], data, 5);
        }else{
            callBack.onReceiveMsg(EVENT_GETMATERIAL_CUSTOM_ACK, msg[0], null, 0);
        }
    }
}

    /**
     * Handles unsolicited label reports: it ignores seq and curCmd and leaves busy and sndSeq
     * alone, so reports can arrive while a request is outstanding, and only result byte 0 is
     * delivered. Byte 1 is the record count; each record holds its own length byte, a 4-byte
     * big-endian card id, an attribute byte whose top three bits give 0-7 extra bytes, those
     * bytes, and a signal byte.
     */
    static void rcvCmdReadLableAck(byte[] msg, int len, int seq) {

        if (callBack == null) {
            return;
        }
        if (len < 2 || msg[0] != 0) {
            return;
        }

        RfLable[] rf = new RfLable[msg[1] & 0xFF];
        Object[] objs = new Object[rf.length];

        int off = 2;
        int i = 0;
        for (; i < rf.length; i++) {
            rf[i] = new RfLable();
            // Stops at the first record that would run past the payload; records decoded so far
            // are still reported, with len equal to their number.
            if (off + 6 >= len || (msg[off] & 0xFF) + off > len) {
                Log.w(TAG, "rcvCmdReadLableAck why  > len ?  card cnt:  " + rf.length + ", len : " + len + ",off;" + off);
                break;
            }

            rf[i].cardId = ((long) (msg[off + 1] & 0xFF) << 24) + ((long) (msg[off + 2] & 0xFF) << 16)
                    + ((long) (msg[off + 3] & 0xFF) << 8) + ((long) (msg[off + 4] & 0xFF) << 0);

            rf[i].attr = (msg[off + 5] & 0xFF);
            // E.g. attribute 0x40 shifts to 2 extra bytes, so the signal byte sits at off+8.
            rf[i].extLen = ((rf[i].attr & 0xFF) >> 5);
            if (off + 6 + rf[i].extLen >= len) {
                Log.w(TAG, "rcvCmdReadLableAck ext data > len, card cnt:  " + rf.length + ", len : " + len + ",off;" + off);
                break;
            }
            if (rf[i].extLen > 0) {
                rf[i].extData = new byte[rf[i].extLen];
                for (int j = 0; j < rf[i].extLen; j++) {
                    rf[i].extData[j] = msg[off + 6 + j];
                }
            }
            rf[i].rssi = msg[off + 6 + rf[i].extLen];

            // The next record starts after this record's length byte plus the count it declares,
            // so unread bytes inside a record are skipped.
            off += (msg[off] & 0xFF) + 1;
            objs[i] = rf[i];
        }

        callBack.onReceiveMsg(EVENT_LABLE_NOTIFY, RESULT_OK, objs, i);
    }

    /**
     * Checks the start bytes and CRC of one frame, copies its payload (len-7 bytes from offset 5)
     * and dispatches by command byte, passing the sequence byte unsigned. A frame failing a check
     * is dropped with a warning, leaving any outstanding request to the resend thread.
     */
    static void msgHandle( byte[] msg, int len ) {

        if(msg == null){
            Log.w(TAG, "proMsgHandle but data null.");
            return;
        }

        if(len < 7){
            Log.w(TAG, "proMsgHandle but len < 7.");
            return;
        }

        if(msg[0]!=(byte)0x55 || msg[1]!=(byte)0xAA){
            Log.w(TAG, "proMsgHandle but head wrong..");
            return;
        }

        // len-4 bytes from offset 2 cover command, sequence, length and payload, the same span the
        // senders hash; the stored CRC is read high byte first.
        long check = crc16(msg, 2, len-4);
        if(check != ((msg[len-2]&0xFF)<<8|(msg[len-1]&0xFF))){
            Log.w(TAG, "proMsgHandle but crc wrong ");
            return;
        }

        int dataLen = len-7;
        byte[] data = new byte[dataLen];
        for(int i=0; i<dataLen; i++){
            data[i] = msg[i+5];
        }

        // Label notifications are routed before the switch because they do not answer a request.
        if(msg[2] == CMD_LABLENOTIFY){
            rcvCmdReadLableAck(data, dataLen, msg[3]&0xFF );
        }else{
            // Switching on the signed byte works because every command constant is below 128;
            // logout and unknown commands are ignored.
            switch (msg[2]){
                case CMD_GETVER:
                    rcvCmdDevVerAck(data,dataLen,msg[3]&0xFF);
                    break;
                case CMD_LOGIN:
                    rcvCmdLoginAck( data,dataLen,msg[3]&0xFF );
                    break;
                case CMD_LOGOUT:
                    break;
                case CMD_HANDSHAKE:
                    rcvCmdHandShakeReq(data, dataLen, msg[3]&0xFF);
                    break;
                case CMD_CALLLABLE:
                    rcvCmdCallLableAck(data, dataLen, msg[3]&0xFF);
                    break;

                case CMD_GETSTOCK:
                    rcvCmdStockReq(data, dataLen, msg[3]&0xFF);
                    break;

                case CMD_GETCATEGORY:
                    rcvCmdGetCategory(data, dataLen, msg[3]&0xFF);
                    break;

                case CMD_TRAVERSEMATERIAL:
                    rcvCmdTraverseMaterialReq(data,dataLen,msg[3]&0xFF);
                    break;

                case CMD_GETMATERIAL:
                    rcvCmdMaterialReq(data, dataLen, msg[3]&0xFF);
                    break;

                case CMD_GETMATERIAL_MARK:
                    rcvCmdGetMaterailMark(data, dataLen, msg[3]&0xFF );
                    break;

                case CMD_GETMATERIAL_CUSTOM:
                    rcvCmdGetMaterailCustom(data, dataLen, msg[3]&0xFF);
                    break;

                default:
                    break;
            }
        }
    }


    /**
     * Receives every outcome: event is an EVENT_ code, result is RESULT_OK, RESULT_SND_FAIL or the
     * device's nonzero result byte, and len counts the meaningful entries of data. On a device
     * failure data is null with len 0, except login replies, which carry the returned text.
     */
    public static interface CallBack {
        void onReceiveMsg(int event, int result, Object[] data, int len);
    }
}
