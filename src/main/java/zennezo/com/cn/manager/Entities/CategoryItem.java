/*
 * Pairs a category name with a selection flag.
 */
package zennezo.com.cn.manager.Entities;

public class CategoryItem {

    public String name;
    public Boolean select;
}
