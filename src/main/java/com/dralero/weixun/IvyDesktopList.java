/*
 * Keeps a vertical strip of desktop entries in step with the list m_DesktopItems: each add or
 * remove changes both the list and the child views, and selection is then worked out again over
 * the whole list. Plain desktops and RemoteAppItem entries share this list. Several entries can
 * match one DesktopViewFragment through Check, so remote-app operations also narrow by window id
 * or by item identity. Every constructor calls InitView, which first adds a transparent spacer, so
 * child 0 is never a desktop entry. An optional ScrollView set through setIvyDesktopListScrollView
 * has its visibility mirrored by Show.
 */
package com.dralero.weixun;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dralero.weixun.bean.RemoteAppInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 桌面列表，用于显示和选择桌面
 */
public class IvyDesktopList extends LinearLayout
{

    List<IvyDesktopItem> list;
    /**
     * Each add, remove, size and get on this synchronized wrapper is locked on its own; the field
     * list refers to the same backing ArrayList, so both names see the same elements.
     */
    List<IvyDesktopItem> m_DesktopItems = Collections.synchronizedList(list = new ArrayList<IvyDesktopItem>());
    Lock m_DesktopItemsLock = new ReentrantLock();// 锁对象

    //用于保存滚动控件，滚动选中的桌面
    private ScrollView ivyDesktopListScrollView = null;

    private Map<Long, Runnable> mRunnableMap = null;

    public IvyDesktopList(Context context) {
        super(context);
        InitView(context);
    }

    public IvyDesktopList(Context context, AttributeSet attrs) {
        super(context, attrs);
        InitView(context);

    }

    public IvyDesktopList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        InitView(context);
    }

    /**
     * Runs from every constructor. addView gives the spacer this layout's default LinearLayout
     * params, which the cast exposes so its height can be forced to 20 raw pixels, not dp.
     */
    private void InitView(Context context) {
        mRunnableMap = new HashMap<Long, Runnable>();
        ImageView view = new ImageView(context);
        view.setBackgroundColor(Color.TRANSPARENT);
        addView(view);//增加一个透明的view，只是为了方便修改最顶上的空闲，默认是20，以后有需要在改

        ViewGroup.LayoutParams params = view.getLayoutParams();
        //修改顶部空闲
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) params;
        if (linearParams != null) {
            linearParams.height = 20;
            view.setLayoutParams(linearParams);
        }
    }

    /**
     * 增加一个新桌面
     */
    private IvyDesktopItem AddNewItem(DesktopViewFragment desktopView) {
        // Registers the item in m_DesktopItems only; callers attach its view themselves, so the
        // entry exists even when GetDesktopItem later returns null.
        IvyDesktopItem newItem = new IvyDesktopItem(desktopView, getContext());

        m_DesktopItems.add(newItem);
        return newItem;
    }

    /**
     * 增加一个桌面的按钮项
     */
    public void AddNewDesktop(DesktopViewFragment desktopView) {
        IvyDesktopItem newItem = AddNewItem(desktopView);
        View view = newItem.GetDesktopItem();
        // After addView the child always carries this layout's LinearLayout params, converted if
        // needed, so the cast below holds; the margins are raw pixels. When there is no view, only
        // the list entry is kept, and SelectView still runs.
        if (view != null) {
            //在导航栏添加桌面的 锁 文字部分
            addView(view);
            //设置新桌面的位置
            LayoutParams params = (LayoutParams) view.getLayoutParams();
            //手动设置了新桌面位置，以后可能需要调整
            params.setMargins(20, 15, 20, 0);
            view.setLayoutParams(params);
        }

        //然后重新选中
        SelectView(desktopView);
    }

    /**
     * 增加一个远程应用桌面的项
     * @param desktopView  桌面缓冲对象
     * @param remoteAppInfo 远程应用桌面的相关窗口/应用界面信息。
     * @return void
     * @title AddNewDesktop
     * @description  增加一个远程应用桌面的项
     */
    public void AddNewDesktop(DesktopViewFragment desktopView, RemoteAppInfo remoteAppInfo) {
        // Builds a RemoteAppItem instead of a plain item and selects exactly that item, because
        // other remote items may match the same desktopView through Check.
        IvyDesktopItem newItem = new RemoteAppItem(desktopView, getContext(), remoteAppInfo);
        m_DesktopItems.add(newItem);
        View view = newItem.GetDesktopItem();
        if (view != null) {
            //在导航栏添加桌面的 锁 文字部分
            addView(view);
            //设置新桌面的位置
            LayoutParams params = (LayoutParams) view.getLayoutParams();
            //手动设置了新桌面位置，以后可能需要调整
            params.setMargins(20, 15, 20, 0);
            view.setLayoutParams(params);
        }
        //然后重新选中
        SelectView(desktopView, newItem);
    }

    /**
     * Removes only the first entry whose Check matches; later matches, such as further remote apps
     * of the same desktop, stay. When nothing matches, the method does nothing.
     */
    public void RemoveDesktop(DesktopViewFragment desktopView) {
        IvyDesktopItem item = null;
        for (int i = 0; i < m_DesktopItems.size(); ++i) {
            item = m_DesktopItems.get(i);
            if (item.Check(desktopView)) {
                break;
            } else {
                // Resetting to null makes a non-matching last entry count as no match once the
                // loop ends.
                item = null;
            }
        }

        if (item != null) {
            m_DesktopItems.remove(item);

            View itemview = item.GetDesktopItem();
            if (itemview != null) {
                removeView(itemview);
            }
        }
    }

    /**
     * 移除通过该桌面缓存创建的所有远程应用
     * @param desktopView 桌面缓存
     * @return void
     * @title RemoveRemoteByDesktopView
     */
    public void RemoveRemoteByDesktopView(DesktopViewFragment desktopView) {
        // The iterator removes entries safely during traversal. Unlike RemoveDesktop, this removes
        // every match, plain or remote, along with its view.
        Iterator<IvyDesktopItem> itemIterator = m_DesktopItems.iterator();
        while(itemIterator.hasNext()){
            IvyDesktopItem item = itemIterator.next();
            if( item.Check(desktopView)){
                View itemview = item.GetDesktopItem();
                if (itemview != null) {
                    removeView(itemview);
                }
                itemIterator.remove();
            }
        }
    }

    /**
     * 移除一个远程应用桌面的项
     * @param desktopView   桌面缓冲对象
     * @param windowsId  远程应用的句柄
     * @return 移除成功且桌面缓冲上还剩下其他远程应用桌面时，返回其中第一个桌面项
     * @title RemoveDesktop
     */
    public RemoteAppItem RemoveDesktop(DesktopViewFragment desktopView, long windowsId) {
        // The result is the first other remote item of the same desktop, but only when the target
        // was found and its view was removed. Otherwise it is null, including when the target had
        // no view, even though its list entry is still dropped.
        boolean bRemove = false;
        IvyDesktopItem removeRemoteAppItem = null;
        RemoteAppItem remainRemoteAppItem = null;
        for (int i = 0; i < m_DesktopItems.size(); ++i) {
            IvyDesktopItem item = m_DesktopItems.get(i);
            if (item == null || !item.Check(desktopView)) {
                continue;
            } else if(item instanceof RemoteAppItem){
                RemoteAppItem remoteAppItem = (RemoteAppItem)item;
                RemoteAppInfo remoteAppInfo = remoteAppItem.getRemoteAppInfo();
                if(remoteAppInfo != null) {
                    // windowsId is boxed so equals compares it with the Long from getWindowsId; a
                    // null window id never matches.
                    if (new Long(windowsId).equals(remoteAppInfo.getWindowsId())) {
                        //如果得到该桌面项对应的远程应用的句柄，则确定移除的桌面项
                        removeRemoteAppItem = item;
                    } else if(remainRemoteAppItem == null){//记录第一个剩余的远程应用项
                        remainRemoteAppItem = remoteAppItem;
                    }
                }
            }
            // Scanning stops once both items are known. For remote items with windows 1, 2 and 3,
            // removing 2 sets remain to item 1 and then finds item 2. Removing 1 finds it first
            // and then takes item 2 as remain.
            if( (removeRemoteAppItem != null) && (remainRemoteAppItem != null) ){
                break;
            }
        }
        if (removeRemoteAppItem != null) {
            m_DesktopItems.remove(removeRemoteAppItem);
            View itemview = removeRemoteAppItem.GetDesktopItem();
            if (itemview != null) {
                removeView(itemview);
                bRemove = true;
            }
        }

        if (bRemove) {
            return remainRemoteAppItem;
        }
        return null;
    }

    /**
     * 选中桌面缓冲里的第一个有效的远程应用窗口
     * @param desktopView 桌面缓冲
     * @return void
     * @title selectFirstRemoteApp
     */
    public void selectFirstRemoteApp(DesktopViewFragment desktopView){
        // Does nothing unless the desktop reports isRemoteApp; only the first RemoteAppItem
        // matching it is chosen.
        if(desktopView == null || !desktopView.isRemoteApp()){
            return;
        }
        RemoteAppItem remainRemoteAppItem = null;
        for (int i = 0; i < m_DesktopItems.size(); ++i) {
            IvyDesktopItem item = m_DesktopItems.get(i);
            if (item == null || !item.Check(desktopView)) {
                continue;
            } else if(item instanceof RemoteAppItem){
                remainRemoteAppItem = (RemoteAppItem)item;
                break;
            }
        }
        if (remainRemoteAppItem != null) {
            // The chosen item becomes the desktop's current remote app and is then selected by
            // identity, so every other item is deselected, including other items of the same
            // desktop.
            desktopView.setCurRemoteAppInfo(remainRemoteAppItem.getRemoteAppInfo());
            SelectView(desktopView,remainRemoteAppItem);
        }
    }

    /**
     * 更新远程应用桌面的相关窗口或应用界面信息
     * @param desktopView 桌面缓冲
     * @param windowsId 远程应用的句柄
     * @param action 具体的操作动作。
     *               如ACTION_UPDATE_TITLE 更新远程应用的标题
     * @param object 具体需要更新的值。
     * @title updateRemoteAppInfo
     * @description  更新远程应用桌面的相关窗口或应用界面信息。
     */
    public void updateRemoteAppInfo(DesktopViewFragment desktopView,long windowsId,int action,Object object){
        // Forwards to the first remote item of this desktop whose window id equals windowsId, then
        // stops; when nothing matches, the call has no effect.
        for (int i = 0; i < m_DesktopItems.size(); ++i) {
            if (!m_DesktopItems.get(i).Check(desktopView))
                continue;
            if(!(m_DesktopItems.get(i) instanceof RemoteAppItem))
                continue;
            RemoteAppItem remoteAppItem = (RemoteAppItem)m_DesktopItems.get(i);
            if(remoteAppItem == null || remoteAppItem.getRemoteAppInfo() == null
                    || !new Long(windowsId).equals(remoteAppItem.getRemoteAppInfo().getWindowsId())){
                continue;
            }else{
                remoteAppItem.updateRemoteAppInfo(action,object);
                break;
            }
        }
    }

    /**
     * Only plain desktop items have their image refreshed; RemoteAppItem images change through
     * updateRemoteAppInfo instead.
     */
    public void Show(boolean bShow) {
        if (bShow) {
            //每调用一下 就更新一下图片与标题
            for (int i = 0; i < m_DesktopItems.size(); ++i) {
                if(!(m_DesktopItems.get(i) instanceof RemoteAppItem)) {
                    m_DesktopItems.get(i).UpdataImage();
                }
            }
            setVisibility(VISIBLE);
        }
        else {
            // INVISIBLE hides the strip but keeps its layout space, unlike GONE.
            setVisibility(INVISIBLE);
        }

        if(ivyDesktopListScrollView != null){
            ivyDesktopListScrollView.setVisibility(bShow ?View.VISIBLE:View.INVISIBLE);
        }
    }

    /**
     * 选中桌面
     */
    public void SelectView(DesktopViewFragment desktopView) {
        // Selects every entry whose Check matches and deselects the rest, so several remote items
        // of one desktop can end up selected. For a RemoteAppItem, setSelected also restores or
        // minimizes its window.
        for (int i = 0; i < m_DesktopItems.size(); ++i) {
            m_DesktopItems.get(i).setSelected(m_DesktopItems.get(i).Check(desktopView));
        }
    }
    /**
     * 因为远程应用桌面可能全属于同一个桌面缓冲hashcode，故需要精确选中远程应用桌面。
     * @param desktopView 桌面缓冲
     * @param newItem    需要选中的指定远程应用桌面项。
     * @return void
     * @title SelectView
     * @description  选中桌面
     */
    public void SelectView(DesktopViewFragment desktopView,IvyDesktopItem newItem) {
        // Only newItem, compared by reference, is selected, and every other entry is deselected
        // even when it matches desktopView. For items A and B of desktop D and C of desktop E,
        // with newItem B, A and C become false and B becomes true.
        for (int i = 0; i < m_DesktopItems.size(); ++i) {
            boolean bToSelect = m_DesktopItems.get(i).Check(desktopView);
            if(!bToSelect){
                //do nothing
            }else if (newItem == m_DesktopItems.get(i)) {
                bToSelect = true;
            }else{
                bToSelect = false;
            }
            m_DesktopItems.get(i).setSelected(bToSelect);
        }
    }

    public void setIvyDesktopListScrollView(ScrollView listScrollView) {
        this.ivyDesktopListScrollView = listScrollView;
    }
}
