/*
 * Holds one tag reading: card id, attribute bits, signal strength and optional extra bytes.
 */
package zennezo.com.cn.manager.Entities;

public class RfLable {
	public long cardId; 
	public int attr;
	public int rssi;
	public int extLen;
	public byte extData[];
}
