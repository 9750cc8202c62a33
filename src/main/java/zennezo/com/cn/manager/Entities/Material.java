/*
 * Holds one material's descriptive text, category mask, count limits and RFID link, plus live scan
 * results: distance, state, signal readings, attribute bits and UI selection flags.
 */
package zennezo.com.cn.manager.Entities;

public class Material implements Cloneable {


    public long id;
    public String code;
    public String name;
    public String spec;
    public String desc;
    public String power;

    public String custom0;
    public String custom1;
    public String custom2;
    public String custom3;
    public String custom4;

    public int unit;

    public int distance;

    public long categoryMask;
    public long countMin;
    public long countMax;
    public long count;
    public int descLen;

    public long rfId;
    public int stockId;

    public int rssi[] = new int[4];


    public int flag = 0;
    public int timeout = 0;
    public int state = 0;   // 0 未找到
    public int rssCnt = 0;
    public int attr;    // 0 正常， 1 低压

    public boolean select  = false;



    public boolean keyPress = false;

    /**
     * Makes a shallow copy that gets its own 4-slot rssi array, so changing the copy's readings
     * does not touch the original. Only the first rssCnt readings are copied; the remaining slots
     * stay zero.
     */
    public Object clone() {
        Material o = null;
        try {
            o = (Material)super.clone();
            o.rssi = new int[4];
            for (int i = 0; i < this.rssCnt; i++){
                o.rssi[i] = this.rssi[i];
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }
}
