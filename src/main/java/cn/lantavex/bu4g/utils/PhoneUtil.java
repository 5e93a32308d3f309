/*
 * Looks up the default mobile-data subscription and, from a subscription id, the SIM's subscriber
 * identity and slot index. It calls hidden platform methods by reflection where no public call is
 * available. -1 means no subscription throughout: getDefaultDataSubId returns it when every lookup
 * fails, and the other two methods skip reflection and return null or -1 when given it. Checked
 * reflection exceptions are printed and turned into these fallback values rather than thrown.
 */
package cn.lantavex.bu4g.utils;

import android.content.Context;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PhoneUtil {

    private static final String TAG = "PhoneUtil";

    public static Integer getDefaultDataSubId(Context context) {

        // Stays -1 below API 22, where neither branch runs, and when every lookup fails.
        Integer subId = -1;

        //高版本直接调用，低版本依次反射尝试不同的方法名
        try {
            // Above API 24 the public call is used; from 22 to 24 hidden names are tried by
            // reflection in turn: getDefaultDataSubId, getDefaultDataSubscriptionId, then
            // getDefaultDataPhoneId.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N) {

                subId = SubscriptionManager.getDefaultDataSubscriptionId();

            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {

                SubscriptionManager manager = SubscriptionManager.from(context.getApplicationContext());
                // getMethod throws NoSuchMethodException when the name is absent, which moves
                // control to the next name in the catch below.
                Method method = manager.getClass().getMethod("getDefaultDataSubId");

                if (null != method) {
                    subId = (int) method.invoke(manager);
                }

            }
        } catch (NoSuchMethodException e) {

            // Reached only when the first hidden name is missing; access or invocation errors from
            // the first attempt skip the fallbacks entirely.
            try {

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {

                    SubscriptionManager manager = SubscriptionManager.from(context.getApplicationContext());
                    Method method = manager.getClass().getMethod("getDefaultDataSubscriptionId");
                    if (null != method) {
                        subId = (int) method.invoke(manager);
                    }
                }

            } catch (NoSuchMethodException e2) {

                //getDefaultDataPhoneId
                try {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {

                        SubscriptionManager manager = SubscriptionManager.from(context.getApplicationContext());
                        Method method = manager.getClass().getMethod("getDefaultDataPhoneId");
                        if (null != method) {
                            subId = (int) method.invoke(manager);
                            Log.v("", "" + method.invoke(manager));
                        }
                    }
                } catch (NoSuchMethodException |
                        IllegalAccessException |
                        InvocationTargetException e3) {
                    e.printStackTrace();
                }
            } catch (IllegalAccessException e2) {
                e.printStackTrace();
            } catch (InvocationTargetException e2) {
                e.printStackTrace();
            }

        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return subId;
    }


    /**
     * 获取sim卡的imsi number
     */
    public static String getSimIMSI(TelephonyManager tm, int subId) {

        String imsi = null;

        // Without a valid subscription id no lookup is tried and null is returned.
        if (subId != -1) {
            Class telephonyClass = tm.getClass();
            try {
                //反射getSubscriberId，传sim的subid
                Method method = telephonyClass.getDeclaredMethod("getSubscriberId", int.class);
                method.setAccessible(true);
                //TelephonyManager.getSubscriberId()是在TelephonyManager里，而不是SubscriptionManager里
                imsi = (String) method.invoke(tm, subId);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        // Only whether an IMSI was found is logged, not its value.
        Log.d(TAG, "IMSI " + (TextUtils.isEmpty(imsi) ? "empty" : "found"));
        // An empty result is treated like a missing one and becomes null.
        if (!TextUtils.isEmpty(imsi)) {
            return imsi;
        }

        return null;
    }


    //获取slot index，默认-1
    public static int getSlotIndex(int subId) {

        int slotIndex = -1;
//      SubscriptionManager.getSlotIndex()返回SIM卡的槽，-1为无效的槽
        if (subId == -1) {
            return slotIndex;

        }


        try {

            Method method = SubscriptionManager.class.getDeclaredMethod("getSlotIndex", int.class);
            method.setAccessible(true);
            // getSlotIndex is static, so it is invoked with a null receiver; any reflection
            // failure leaves the result at -1.
            slotIndex = (int) method.invoke(null, subId);

        } catch (NoSuchMethodException e) {

            e.printStackTrace();

        } catch (InvocationTargetException e) {

            e.printStackTrace();

        } catch (IllegalAccessException e) {

            e.printStackTrace();

        }


        return slotIndex;
    }
}
