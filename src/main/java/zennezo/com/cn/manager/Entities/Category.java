/*
 * Holds a named category with room for up to 4096 material ids and a mark flag for each, plus a
 * count of used slots and a flag.
 */
package zennezo.com.cn.manager.Entities;

public class Category {
    
    public static final int MATERIAL_MAX = 4 * 1024;
    
    public long[] materialId = new long[MATERIAL_MAX];
    public int[] materialMarkFlag = new int[MATERIAL_MAX];
    public int materialCount;
    
    public int flag;
    public String name;
    
    public Category(){
        for(int i = 0; i < MATERIAL_MAX; i++){
            materialMarkFlag[i] = 0;
        }
        flag = 0;
        name = "";
        materialCount = 0;
    }
}
