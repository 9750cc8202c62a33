/*
 * Callback with a required success hook and an optional no-op error hook.
 */
package zennezo.com.cn.manager.utils;

import java.util.Map;

public abstract class ResPonse
{
    public abstract void doSuccessThing(Map<String, Object> paramMap);

    public void doErrorThing(Map<String, Object> paramMap)
    {
    }
}
