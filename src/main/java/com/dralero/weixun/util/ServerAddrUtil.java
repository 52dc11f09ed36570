/*
 * Keeps a newest-first history of up to five distinct server addresses in shared preferences,
 * under five numbered keys where slot 1 holds the newest. saveToSP puts a new address into slot 1
 * and shifts the rest down one place. getSPServerAddr reads the slots back in the same order and
 * skips empty ones.
 */
package com.dralero.weixun.util;

import android.text.TextUtils;
import android.util.Log;

import com.dralero.weixun.sp.SharePreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class ServerAddrUtil {
    //保存最近连接的五个地址到SP中
    public static void saveToSP(String sAddr) {
        Log.i("saveToSP","saveToSP = "+sAddr);
        String sAddr1 = SharePreferenceManager.getString("SP_DATA_SERVER_ADDR_1", "");
        String sAddr2 = SharePreferenceManager.getString("SP_DATA_SERVER_ADDR_2", "");
        String sAddr3 = SharePreferenceManager.getString("SP_DATA_SERVER_ADDR_3", "");
        String sAddr4 = SharePreferenceManager.getString("SP_DATA_SERVER_ADDR_4", "");
        String sAddr5 = SharePreferenceManager.getString("SP_DATA_SERVER_ADDR_5", "");
        // An address is stored only when no slot already holds it; an address already present
        // leaves every slot, and its position, unchanged. An empty string matches any unused slot,
        // so it is not saved while a slot is still empty.
        if (!sAddr1.equals(sAddr) && !sAddr2.equals(sAddr) && !sAddr3.equals(sAddr) && !sAddr4.equals(sAddr)&& !sAddr5.equals(sAddr)){
            // Shift example: with slots A,B,C,D,E, saving F gives F,A,B,C,D, and E is dropped.
            SharePreferenceManager.setString("SP_DATA_SERVER_ADDR_1",sAddr);
            SharePreferenceManager.setString("SP_DATA_SERVER_ADDR_2",sAddr1);
            SharePreferenceManager.setString("SP_DATA_SERVER_ADDR_3",sAddr2);
            SharePreferenceManager.setString("SP_DATA_SERVER_ADDR_4",sAddr3);
            SharePreferenceManager.setString("SP_DATA_SERVER_ADDR_5",sAddr4);
        }
    }

    //从SP中获取近五次连接过的数据
    public static List<String> getSPServerAddr() {
        List<String> sAddrList = new ArrayList<>();
        String sAddr1 = SharePreferenceManager.getString("SP_DATA_SERVER_ADDR_1", "");
        String sAddr2 = SharePreferenceManager.getString("SP_DATA_SERVER_ADDR_2", "");
        String sAddr3 = SharePreferenceManager.getString("SP_DATA_SERVER_ADDR_3", "");
        String sAddr4 = SharePreferenceManager.getString("SP_DATA_SERVER_ADDR_4", "");
        String sAddr5 = SharePreferenceManager.getString("SP_DATA_SERVER_ADDR_5", "");
        // Empty slots are skipped, so the list holds zero to five entries, newest first.
        if(!TextUtils.isEmpty(sAddr1)){
            sAddrList.add(sAddr1);
        }
        if(!TextUtils.isEmpty(sAddr2)){
            sAddrList.add(sAddr2);
        }
        if(!TextUtils.isEmpty(sAddr3)){
            sAddrList.add(sAddr3);
        }
        if(!TextUtils.isEmpty(sAddr4)){
            sAddrList.add(sAddr4);
        }
        if(!TextUtils.isEmpty(sAddr5)){
            sAddrList.add(sAddr5);
        }
        Log.i("getSPServerAddr","getSPServerAddr = "+sAddrList.size());
        return sAddrList;
    }
}
