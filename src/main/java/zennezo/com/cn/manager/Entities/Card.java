/*
 * One tag in a call-lable command: the tag's card number, the mode byte (beep bit 0x01, LED bits
 * 0x02/0x04, or 0xff for stop) and how many seconds the tag should signal.
 */
package zennezo.com.cn.manager.Entities;

public class Card {
    public long cardNo;     // 32-bit tag id, same value as Material.rfId
    public int mode;        // sent as one byte
    public int sencods;     // seconds, sent as one byte
}
