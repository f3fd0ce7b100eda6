/*
 * Gives callers a shared context, a lazily created AccountHelper, and one cached processor per
 * class.
 */
package csir.cmore.lib.process;

import android.content.Context;

import csir.cmore.lib.AccountHelper;

import java.util.HashMap;
import java.util.Map;

public class Session {
    /**
     * Keyed by simple class name.
     */
    private Map<String, BaseProcessor> map = new HashMap<>();
    private Context mContext;
    private AccountHelper mAccount = null;

    public Session(Context context){
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public AccountHelper getAccount() {
        if (mAccount == null) {
            mAccount = new AccountHelper(mContext);
        }
        return mAccount;
    }

    /**
     * Returns the cached processor or creates one, calling Initialise(this) before caching it, so
     * Initialise runs once per class per session. If reflection fails, returns null and caches
     * nothing.
     */
    public <T extends BaseProcessor> T getProcessor(Class<T> type){
        try {
            BaseProcessor p = map.get(type.getSimpleName());
            if(p != null){
                return type.cast(p);
            }
            p = type.newInstance();
            p.Initialise(this);
            map.put(type.getSimpleName(), p);
            return type.cast(p);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }
}
