/*
 * Builds a full-screen payment dialog from the "pay" array in the order JSON. It lists one
 * selectable row per method, with the first valid row preselected. Each row's map holds a
 * "checked" flag, which is the state shared between the click listener and PayAdapter. The adapter
 * turns that flag into currChecked while rendering. Submit acts on the chosen method: "pf" reports
 * PAY_ORDER_SUCCESS, and "link" opens the row's URL and reports NB_PAY_SUCCESS. Closing reports
 * NB_PAY_CANCEL. Every dismissal also clears the pay-in-progress flag, restores orientation and
 * reports NB_PAYMENT_DIALOG_CLOSED.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.utils.NBUtils;
import com.belsano.manifest.R;

import dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SDK 支付管理类
 *
 */
class NBPay {
	private final String tag = "NBPay";
	/**
	 * Static, so each constructor overwrites it and all NBPay instances share the most recent
	 * activity.
	 */
	private static Activity activity;
	private NBResult resultCallback;
	private JSONObject orderJson;
	private Set payMethodTypes = new HashSet(Arrays.asList("pf", "link"));
	private List<Map<String, Object>> payMethods = new ArrayList<Map<String, Object>>();
	private final class ViewHolder {
		public ImageView icon;
		public TextView name;
		public TextView intro;
		public RadioButton radioBtn;
	}
	private NBPayInfo payInfo;
	private Dialog dialog;
	/**
	 * -1 means leave the activity's orientation alone on dismiss. Only the five-argument
	 * constructor sets another value.
	 */
	private int requestedOrientation = -1;

	protected NBPay(Activity activity, NBPayInfo payInfo, JSONObject orderJson, NBResult resultCallback) {
		NBPay.activity = activity;
		this.payInfo = payInfo;
		this.orderJson = orderJson;
		this.resultCallback = resultCallback;
	}

	protected NBPay(Activity activity, NBPayInfo payInfo,JSONObject orderJson, NBResult resultCallback, int requestedOrientation) {
		NBPay.activity = activity;
		this.payInfo = payInfo;
		this.orderJson = orderJson;
		this.resultCallback = resultCallback;
		this.requestedOrientation = requestedOrientation;
	}

	// 构建NBpay的view
	protected void showPayDialog() {
		NBUtils.log(tag, "NBPay开始");

		// 解析支付方式
		JSONArray jsonPay = orderJson.optJSONArray("pay");
		payMethods.clear();
		// The null check in the condition turns a missing "pay" array into an empty list.
		for (int i = 0; jsonPay != null && i < jsonPay.length(); i++) {
			try {
				// A non-object entry yields null here, and the next line throws. The catch then
				// skips that entry.
				JSONObject json = jsonPay.optJSONObject(i);
				String method = json.optString("method");
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("method", method);
				item.put("name", json.optString("name"));
				item.put("intro", json.optString("intro"));
				item.put("url", json.optString("url"));
				item.put("icon", json.optString("icon"));
				// Only the first entry actually added gets true. For example, if entry 0 is
				// malformed, entry 1 becomes the preselected method.
				item.put("checked", payMethods.size() == 0);
				payMethods.add(item);
			} catch (Exception e) {
				NBUtils.log(tag, "支付配置错误，忽略此支付项:" + i);
				e.printStackTrace();
			}
		}
		View viewPay = LayoutInflater.from(activity).inflate(R.layout.nbpay, null);
		// 生成动态数组，并且转载数据
		ListView list = viewPay.findViewById(R.id.pay_method);
		PayAdapter adapter = new PayAdapter(activity);
		list.setAdapter(adapter);

		// Sums the measured height of every row so the list can be sized to show all rows without
		// scrolling itself.
		int totalHeight = 0;
		for (int i = 0, len = adapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
			View listItem = adapter.getView(i, null, list);
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = list.getLayoutParams();
		// For example, three rows of 60 px with a 1 px divider give 180 + 1 × 2 = 182 px.
		params.height = totalHeight + (list.getDividerHeight() * (adapter.getCount() - 1));
		list.setLayoutParams(params); // listView.getDividerHeight()获取子项间分隔符占用的高度
		// currChecked is set only inside getView, so the measuring loop above must run before this
		// line.
		list.setItemChecked(adapter.getCurrChecked(), true);

		// Single choice: every flag is cleared, then one is set. The notify re-renders the rows,
		// which updates currChecked.
		list.setOnItemClickListener((parent, view, position, id) -> {
			for (int i = 0; i < payMethods.size(); i++) {
				payMethods.get(i).put("checked", false);
			}
			payMethods.get(position).put("checked", true);
			adapter.notifyDataSetChanged(); // 通知list这data数据已改变
		});

		// dismiss also fires the dismiss listener, so the callback receives both NB_PAY_CANCEL and
		// NB_PAYMENT_DIALOG_CLOSED.
		viewPay.findViewById(R.id.nbpay_close).setOnClickListener(v -> {
			dialog.dismiss();
			Map<String, String> map = new HashMap<String, String>();
			map.put("sdkOrderId", orderJson.optString("sdk_order_id"));
			map.put("sdkOrderAmount", orderJson.optString("sdk_order_amount"));
			map.put("sdkGoodsId", orderJson.optString("pf_goods_id"));
			resultCallback.onResult(NBResult.NB_PAY_CANCEL, map);
		});

		viewPay.findViewById(R.id.nbpay_submit).setOnClickListener(v -> {
			// handlePaySubmit dismisses this loading dialog again as its first step.
			LoadingDialog.getInstance().show();
			handlePaySubmit(adapter);
		});

		// The dialog and its dismiss listener are created once per NBPay. A later call only swaps
		// in the new content view.
		if(dialog==null) {
			WindowManager wm = activity.getWindowManager();
			DisplayMetrics outMetrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(outMetrics);
			dialog = new Dialog(activity, R.style.FullScreen);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(viewPay);
			// Sets the window to the display's full width and height in pixels.
			dialog.getWindow().setLayout(outMetrics.widthPixels, outMetrics.heightPixels);
			dialog.setOnDismissListener(dialog2 -> {
				BelsaNoManager.getInstance().setPayInProgress(false);
				if (requestedOrientation != -1) { // 游戏是初始化方向
					activity.setRequestedOrientation(requestedOrientation);
				}
				Map<String, String> map = new HashMap<String, String>();
				map.put("sdkOrderId", orderJson.optString("sdk_order_id"));
				map.put("sdkOrderAmount", orderJson.optString("sdk_order_amount"));
				map.put("sdkGoodsId", orderJson.optString("pf_goods_id"));
				resultCallback.onResult(NBResult.NB_PAYMENT_DIALOG_CLOSED, map);
			});
			dialog.show();
		}else{
			dialog.setContentView(viewPay);
		}
		ScrollView sc = viewPay.findViewById(R.id.nbpay_scrollview);
		// Scrolls the content 20 px down from the top.
		sc.smoothScrollTo(0, 20);
	}

	private class PayAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private int currChecked;

		public PayAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return payMethods.size();
		}

		@Override
		public Object getItem(int position) {
			return payMethods.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.nbpay_method, null);
				holder.icon = convertView.findViewById(R.id.pay_method_img);
				holder.name = convertView.findViewById(R.id.pay_method_name);
				holder.intro = convertView.findViewById(R.id.pay_method_intro);
				holder.radioBtn = convertView.findViewById(R.id.pay_method_radio);
				holder.name.setTextColor(Color.parseColor("#000000"));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Boolean checked = (Boolean) payMethods.get(position).get("checked");
			if (checked) {
				currChecked = position;
			}

			holder.name.setText((String) payMethods.get(position).get("name"));
			holder.intro.setText((String) payMethods.get(position).get("intro"));
			holder.radioBtn.setChecked(checked);
			try {
				// Uses the application context. A failed image load shows nb_floating_ball, and a
				// thrown exception is only logged.
				Glide.with(BELSANOApplication.getAppContext())
						.load(payMethods.get(position).get("icon"))
						.error(R.drawable.nb_floating_ball)
						.into(holder.icon);
			} catch (Exception e){
				Log.d(tag,"icon load err:" + e);
			}
			return convertView;
		}

		public int getCurrChecked() {
			return currChecked;
		}

	}

	private void handlePaySubmit(PayAdapter adapter) {
		LoadingDialog.getInstance().dismiss();
		// With no methods, this yields null and the method returns without reporting anything.
		String currPayMethod = payMethods.isEmpty() ? null : (String) payMethods.get(adapter.getCurrChecked()).get("method");
		NBUtils.log(tag, "NBPay:选择支付方式：" + currPayMethod);
		if(currPayMethod == null) {
			NBUtils.log(tag, "NBPay: 支付方式异常");
			return;
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("sdkOrderId", orderJson.optString("sdk_order_id"));
		map.put("sdkOrderAmount", orderJson.optString("sdk_order_amount"));
		map.put("sdkGoodsId", orderJson.optString("pf_goods_id"));
		// Both handled branches report a result and then dismiss, which also sends
		// NB_PAYMENT_DIALOG_CLOSED.
		if(currPayMethod.equals("pf")) {
			resultCallback.onResult(NBResult.PAY_ORDER_SUCCESS, map);
			dialog.dismiss();

		} else if (currPayMethod.equals("link")) {
			String currPayUrl = (String) payMethods.get(adapter.getCurrChecked()).get("url");
			NBUtils.jumpUrl(activity, currPayUrl);
			resultCallback.onResult(NBResult.NB_PAY_SUCCESS, map);
			dialog.dismiss();
		}
		else{
			NBUtils.log(tag, "NBPay: 运营事故 客户端不支持的支付方式："+currPayMethod);
		}
	}
}
