/*
 * Backs a list of virtual input devices with one row each, showing the device name and IP and a
 * switch whose visibility and checked state follow the device state. Toggling a row's switch takes
 * that device out of the list, marks it as connecting, stores it in
 * VirtualInputDeviceMgr.mCurVirtualInputDevice and asks the hosting SettingActivity to refresh its
 * current-device display. The context passed in must therefore be a SettingActivity.
 */
package com.dralero.weixun.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.dralero.weixun.R;
import com.dralero.weixun.activity.SettingActivity;
import com.dralero.weixun.bean.VirtualInputDevice;
import com.dralero.weixun.remote.VirtualInputDeviceMgr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 虚拟设备适配器, textview显示设备名，和设备连接IP，开关用来控制设备是否使用
 */
public class VirtualInputDeviceAdapter extends ArrayAdapter<VirtualInputDevice> {
	private int mResourceId;
	private List<VirtualInputDevice> mDeviceList = null;
	private VirtualInputDeviceAdapter mAdapter = null;
	private Context mCtx = null;

	/**
	 * ArrayAdapter keeps the passed list as its backing store, so remove() in the switch listener
	 * also shrinks the caller's list.
	 */
	public VirtualInputDeviceAdapter(Context context, int resourceId, List<VirtualInputDevice> deviceList) {
		super(context, resourceId, deviceList);

		mResourceId = resourceId;
		mDeviceList = deviceList;
		mAdapter = this;
		mCtx = context;
	}

	public VirtualInputDeviceAdapter(Context context, int resourceId, VirtualInputDevice[] devices) {
		super(context, resourceId, new ArrayList<VirtualInputDevice>(Arrays.asList(devices)));

		mResourceId = resourceId;
		// This list holds its own copy of the array. The rows the adapter shows, and the switch
		// removes, are in the list handed to super.
		mDeviceList = new ArrayList<VirtualInputDevice>();

		if (devices != null) {
			Collections.addAll(mDeviceList, devices);
		}

		mAdapter = this;
		mCtx = context;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A new row is inflated on every call and convertView is not reused, so each row starts
		// with no listener attached.
		View itemView = LayoutInflater.from(getContext()).inflate(mResourceId, parent, false);
		if (itemView != null) {
			TextView deviceNameView = (TextView) itemView.findViewById(R.id.input_device_name);
			TextView stateView = (TextView) itemView.findViewById(R.id.device_state);
			Switch stateSwitch = (Switch) itemView.findViewById(R.id.state_switch);

			VirtualInputDevice vInputItem = getItem(position);
			if (vInputItem != null) {
				if (deviceNameView != null) {
					deviceNameView.setText(vInputItem.getDeviceName());
				}

				if (stateView != null) {
					stateView.setText(vInputItem.getDeviceIp());
				}

				if (stateSwitch != null) {
					// 状态 0、-2、-1：显示未选中开关；状态 3：显示选中开关；其余状态隐藏开关
					if ((vInputItem.getState() == VirtualInputDevice.STATE_INIT)
							|| (vInputItem.getState() == VirtualInputDevice.STATE_CONNECTED_FAILED)
							|| (vInputItem.getState() == VirtualInputDevice.STATE_DISCONNECTED)) {
						stateSwitch.setVisibility(View.VISIBLE);
						stateSwitch.setChecked(false);
					} else if (vInputItem.getState() == VirtualInputDevice.STATE_CONNECTED_SUCCESS) {
						stateSwitch.setVisibility(View.VISIBLE);
						stateSwitch.setChecked(true);
					} else {
						stateSwitch.setVisibility(View.GONE);
					}

					// The listener is attached after setChecked, so setting the initial state
					// above does not fire it; attaching it first would remove the device as soon
					// as its row was drawn.
					stateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// The item is looked up again when the switch fires. Any toggle, on or
							// off, runs the same removal and connect steps.
							VirtualInputDevice clickDevice = getItem(position);

							mAdapter.remove(clickDevice);

							clickDevice.setState(VirtualInputDevice.STATE_CONNECTING);
							VirtualInputDeviceMgr.mCurVirtualInputDevice = clickDevice;

							((SettingActivity) mCtx).setCurVirtualDeviceDisplay();
						}
					});
				}
			}
		}

		return itemView;
	}
}
