/*
 * Shows a swipeable list of mall orders, one JSONObject per cell, and turns each order's status
 * into action buttons whose clicks open a dialog or screen and then send a GET request for that
 * order. Rows live in one JSONArray: fillDatas replaces it, addDatas extends it, and
 * refreshAdapter and the delete callback rebuild it, each ending in notifyDataSetChanged.
 * fillValues tags every visible button with a TagMode holding an action number and the order, and
 * onClick switches on that number. The same adapter also serves the order detail screen. When the
 * host is KS_OrderDetailActivity, swipe-to-delete is off, the status text is blank, and buttons
 * move one slot left with no detail button. On that screen each successful action also refreshes
 * the order and sets the screen's result.
 */
package com.daltarex.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.utils.AppUtil;
import com.android.utils.DateUtil;
import com.android.utils.ViewHolder;
import com.android.widgets.DialogAlert;
import com.android.widgets.DialogInput;
import com.android.widgets.pullrefresh.PullToRefreshListView;
import com.android.widgets.swipe.SwipeLayout;
import com.android.widgets.swipe.adapters.BaseSwipeAdapter;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.activity.dialog.DialogExpressInput;
import com.daltarex.activity.mall.KS_CommentInputActivity;
import com.daltarex.activity.mall.KS_OrderDetailActivity;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * The adapter is its own click listener for every action button; the button's tag, not its view
 * id, decides which action runs.
 */
public class KSOrderAdapter extends BaseSwipeAdapter implements View.OnClickListener {

    private BaseActivity mActivity;
    private LayoutInflater mInflater;
    /**
     * Row data, one order object per row; null until the first fill or append, and getCount
     * reports 0 until then.
     */
    private JSONArray datas;

    public KSOrderAdapter(Activity context) {
        // The cast requires the passed activity to extend BaseActivity; any other activity type
        // fails here at construction.
        this.mActivity = (BaseActivity) context;
        this.mInflater = LayoutInflater.from(mActivity);
    }

    /**
     * Keeps the given array by reference, so a null makes the list empty; refreshAdapter and the
     * delete callback pass freshly built arrays through here.
     */
    public void fillDatas(JSONArray newDatas) {
        datas = newDatas;
        notifyDataSetChanged();
    }

    /**
     * Appends in place and notifies the list. A null argument leaves the contents unchanged, though
     * an empty array is still created when there was none.
     */
    public void addDatas(JSONArray newDatas) {
        if (datas == null) {
            datas = new JSONArray();
        }
        // Entries are appended after the existing rows in their given order with no id check, so
        // an order sent twice appears twice.
        for (int index = 0; newDatas != null && index < newDatas.length(); index++) {
            JSONObject json = newDatas.optJSONObject(index);
            datas.put(json);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live array, not a copy; changes made through it appear only after
     * notifyDataSetChanged.
     */
    public JSONArray getDatas() {
        return datas;
    }

    /**
     * The pull list showing these rows: after a delete it loads again from page 1, as a pull does.
     * The detail screens, which delete nothing, leave it unset.
     */
    private PullToRefreshListView mPullToRefreshListView;

    /**
     * Must be set before a delete succeeds on a list screen, because the delete callback calls
     * setRefreshing on this view.
     */
    public void setPullToRefreshListView(PullToRefreshListView pullToRefreshListView) {
        this.mPullToRefreshListView = pullToRefreshListView;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same swipe container id; the swipe library looks up the layout in
        // each cell by this id.
        return R.id.order_list_swipe;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        // Uses the parent for layout params but does not attach, leaving that to the list.
        return mInflater.inflate(R.layout.adapter_mall_order_list_cell, parent, false);
    }

    @Override
    public void fillValues(int position, final View convertView) {
        View view = convertView;
        // Fallback when no view is passed; this inflation has no parent.
        if (view == null) {
            view = mInflater.inflate(R.layout.adapter_mall_order_list_cell, null);
        }
        ImageView productImg = ViewHolder.get(view, R.id.order_product_img);
        TextView productNameTv = ViewHolder.get(view, R.id.order_product_name_txt);
        TextView productPriceTv = ViewHolder.get(view, R.id.order_product_price_txt);
        TextView productAmountTv = ViewHolder.get(view, R.id.order_product_count_txt);
        TextView orderNoTv = ViewHolder.get(view, R.id.order_no_txt);
        TextView timeTv = ViewHolder.get(view, R.id.order_time_txt);
        TextView statusTv = ViewHolder.get(view, R.id.order_status_txt);
        TextView totalTv = ViewHolder.get(view, R.id.order_total_price_txt);
        //三个备用按钮
        TextView firstBtn = ViewHolder.get(view, R.id.order_btn0);
        TextView seconBtn = ViewHolder.get(view, R.id.order_btn1);
        TextView thirdBtn = ViewHolder.get(view, R.id.order_btn2);
        // Cells are recycled, so all three buttons are hidden first and only those chosen for this
        // status are shown again; without this reset a reused cell would keep another order's
        // buttons.
        firstBtn.setVisibility(View.GONE);
        seconBtn.setVisibility(View.GONE);
        thirdBtn.setVisibility(View.GONE);
        // Precondition: position lies within getCount and that entry is an object, since fields
        // are read from it directly below.
        JSONObject each = (JSONObject) getItem(position);//订单对象

        final SwipeLayout swipeLayout = view.findViewById(getSwipeLayoutResourceId(position));
        // The detail screen's cell cannot be swiped, so its delete menu is never reached there.
        if (mActivity instanceof KS_OrderDetailActivity) {
            swipeLayout.setSwipeEnabled(false);
        } else {
            final JSONObject data = (JSONObject) getItem(position);
            // Swipe, and with it the delete menu, is enabled only when canDelete is true; a
            // missing key reads as false.
            swipeLayout.setSwipeEnabled(data.optBoolean("canDelete"));
            // The listener is set again on every bind so that it captures this row's order; a
            // recycled cell would otherwise delete the order it showed before.
            view.findViewById(R.id.ll_menu).setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    swipeLayout.close();
                    doDeleteOrder(data.optLong("id"));
                }
            });
        }
        // 界面显示
        JSONObject product = each.optJSONObject("product");
        // A missing product becomes an empty object, so the opt reads below give empty strings and
        // zeros instead of failing.
        product = product == null ? new JSONObject() : product;
        JSONArray images = product.optJSONArray("images");
        // Without images the url is an empty string.
        JSONObject imageJson = AppUtil.isNull(images)? new JSONObject() :images.optJSONObject(0);
        // Only the first image in the array is used for the thumbnail.
        x.image().bind(productImg, mActivity.thumbUrl(imageJson.optString("url"), "?imageView/2/h/90"));
        productNameTv.setText(product.optString("name"));
        orderNoTv.setText(String.format("No.%s", each.optString("no")));
        // A missing createTs reads as 0 and is formatted as that value.
        timeTv.setText(DateUtil.formatDateTime(each.optLong("createTs")));
        // The unit price comes from the product's kCoin while the total below comes from the
        // order's payKCoin, so the two figures are read independently of count.
        productPriceTv.setText(String.format("%sK币", product.optString("kCoin")));
        productAmountTv.setText("X" + each.optInt("count"));
        statusTv.setText("订单状态:" + each.optString("statusName"));
        // Html.fromHtml colours only the amount; the label keeps the default text colour.
        totalTv.setText(Html.fromHtml("总额:<font color='#CD1746'>"+ String.format("%sK币", each.optString("payKCoin"))+"</font>"));
        if (mActivity instanceof KS_OrderDetailActivity) {
            // On the detail screen the status line is cleared after being set, so only list cells
            // show it.
            statusTv.setText("");
        }
        // optInt gives 0 when status is missing, which lands in the status-0 branch.
        int status = each.optInt("status");//订单状态设置按钮
        TextView payBtn=null, detailBtn = null, cancelBtn = null, confirmGetBtn = null, refundApplyBtn = null, rateBtn = null, cancelRefundApplyBtn = null,inputExpressBtn=null;
        // When AppUtil.isNull reports a rate object as present, status becomes 60, which matches
        // no branch below. For example, a status-2 order with a rate shows neither the refund nor
        // the rate button; in the list it keeps only the detail button.
        if (!AppUtil.isNull(each.optJSONObject("rate"))) {
            status = 60;
        }
        // Slot layout: on the detail screen actions start at the first button. In the list the
        // first button is always the detail button and actions start at the second. No status
        // fills more than two action slots, so the third button is used only in the list.
        if (mActivity instanceof KS_OrderDetailActivity) {
            // firstBtn
            if (status == 0) {
                cancelBtn = firstBtn;
            }
            if (status == 1) {
                confirmGetBtn = firstBtn;
            }
            // Statuses 2 and 5 share the same pair of actions, refund request and rate.
            if (status == 2 || status == 5) {
                refundApplyBtn = firstBtn;
                rateBtn = seconBtn;
            }
            if (status == 3) {
                cancelRefundApplyBtn = firstBtn;
            }
            if (status == 4) {
                cancelRefundApplyBtn = firstBtn;
                inputExpressBtn = seconBtn;
            }
            if (status == 10) {
                cancelBtn = firstBtn;
                payBtn=seconBtn;
            }
        } else {
            // seconBtn
            detailBtn = firstBtn;
            if (status == 0) {
                cancelBtn = seconBtn;
            }
            if (status == 1) {
                confirmGetBtn = seconBtn;
            }
            if (status == 2 || status == 5) {
                refundApplyBtn = seconBtn;
                rateBtn = thirdBtn;
            }
            if (status == 3) {
                cancelRefundApplyBtn = seconBtn;
            }
            if (status == 4) {
                cancelRefundApplyBtn = seconBtn;
                inputExpressBtn = thirdBtn;
            }
            if (status == 10) {
                cancelBtn = seconBtn;
                payBtn=thirdBtn;
            }
        }
        // 点击事件绑定
        if (payBtn != null) {
            payBtn.setVisibility(View.VISIBLE);
            payBtn.setText("支付");
            // The tag holds the row's JSONObject itself, so a click acts on the order as it was at
            // bind time; refreshAdapter triggers a rebind that retags it.
            payBtn.setTag(new TagMode(1, each));
            payBtn.setOnClickListener(this);
        }
        if (detailBtn != null) {
            detailBtn.setVisibility(View.VISIBLE);
            detailBtn.setText("订单详情");
            detailBtn.setTag(new TagMode(2, each));
            detailBtn.setOnClickListener(this);
        }
        if (cancelBtn != null) {
            cancelBtn.setVisibility(View.VISIBLE);
            cancelBtn.setText("取消订单");
            cancelBtn.setTag(new TagMode(3, each));
            cancelBtn.setOnClickListener(this);
        }
        if (confirmGetBtn != null) {
            confirmGetBtn.setVisibility(View.VISIBLE);
            confirmGetBtn.setText("确认收货");
            confirmGetBtn.setTag(new TagMode(4, each));
            confirmGetBtn.setOnClickListener(this);
        }
        if (refundApplyBtn != null) {
            refundApplyBtn.setVisibility(View.VISIBLE);
            refundApplyBtn.setText("申请退货");
            refundApplyBtn.setTag(new TagMode(5, each));
            refundApplyBtn.setOnClickListener(this);
        }
        if (rateBtn != null) {
            rateBtn.setVisibility(View.VISIBLE);
            rateBtn.setText("评价");
            rateBtn.setTag(new TagMode(6, each));
            rateBtn.setOnClickListener(this);
        }
        if (cancelRefundApplyBtn != null) {
            cancelRefundApplyBtn.setVisibility(View.VISIBLE);
            cancelRefundApplyBtn.setText("取消退货");
            cancelRefundApplyBtn.setTag(new TagMode(7, each));
            cancelRefundApplyBtn.setOnClickListener(this);
        }
        if (inputExpressBtn != null) {
            inputExpressBtn.setVisibility(View.VISIBLE);
            inputExpressBtn.setText("确认退货");
            inputExpressBtn.setTag(new TagMode(8, each));
            inputExpressBtn.setOnClickListener(this);
        }
    }

    @Override
    public int getCount() {
        return datas == null ? 0 : datas.length();
    }

    @Override
    public Object getItem(int position) {
        // optJSONObject yields null for an index out of range or for an entry that is not an
        // object.
        return datas == null ? null : datas.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; refreshAdapter and the delete callback match orders by their
        // JSON id field instead.
        return 0;
    }

    /**
     * Types 2 and 6 open screens with request code 300. The other types first ask through a dialog
     * and run the request only on confirm or on submitted input; cancelling a dialog does nothing.
     */
    @Override
    public void onClick(View v) {
        // Only views tagged with a TagMode may use this listener, since the cast and the switch
        // depend on it.
        final TagMode tag = ((TagMode) v.getTag());
        switch (tag.type) {
            case 1://支付
                DialogAlert payAlert=new DialogAlert(mActivity, "提示", "确支付该订单吗", new DialogAlert.AlertListener() {
                    @Override
                    public void onConfrim() {
                        doPayOrder(tag.order);
                    }
                    @Override
                    public void onCancel() {
                    }
                });
                payAlert.show();
                break;
            case 2://订单详情
                // The whole order object goes to the detail screen under the key data.
                mActivity.open(KS_OrderDetailActivity.class, 300, "data", tag.order);
                break;
            case 3://取消订单
                DialogAlert cancelAlert=new DialogAlert(mActivity, "取消订单", "确定要取消该订单吗？",  new DialogAlert.AlertListener() {
                    @Override
                    public void onConfrim() {
                        doCancelOrder(tag.order.optLong("id"));
                    }
                    @Override
                    public void onCancel() {
                    }
                });
                cancelAlert.show();
                break;
            case 4://确认收货
                DialogAlert confrimGetAlert=new DialogAlert(mActivity,"提示", "确定该订单收货吗？",  new DialogAlert.AlertListener() {
                    @Override
                    public void onConfrim() {
                        doConfrimGetOrder(tag.order.optLong("id"));
                    }
                    @Override
                    public void onCancel() {
                    }
                });
                confrimGetAlert.show();
                break;
            case 5://申请退货
                DialogInput refundApplyDialog=new DialogInput(mActivity, new DialogInput.InputCallBackListener() {
                    @Override
                    public void refreshInput(int flag, String string) {
                        // The typed reason is passed on as given; the flag argument is not read.
                        doRefundApplyOrder(tag.order, string);
                    }
                }, "申请退货", "请输入退货原因", 1, 0, "");
                refundApplyDialog.show();
                break;
            case 6://评价
                // The rate screen gets the id as a string under orderId, while most other actions
                // convert the id with optLong.
                mActivity.open(KS_CommentInputActivity.class, 300, "orderId", tag.order.optString("id"));
                break;
            case 7://取消退货申请
                new DialogAlert(mActivity,"取消退货", "确定要取消退货吗？", new DialogAlert.AlertListener() {
                    @Override
                    public void onConfrim() {
                        doCancelRefundApplyOrder(tag.order.optLong("id"));
                    }
                    @Override
                    public void onCancel() {
                    }
                }).show();
                break;
            case 8://输入退货单号
                DialogExpressInput inputExpressDialog=new DialogExpressInput(mActivity, new DialogExpressInput.ExpressInputCallBackListener() {
                    @Override
                    public void refreshExpress(String refundDeliveryNo, String refundDeliveryCompany) {
                        // The tracking number and company from the dialog go straight into the
                        // request.
                        doOrderRefundDelivery(tag.order, refundDeliveryNo, refundDeliveryCompany);
                    }
                });
                inputExpressDialog.show();
                break;
        }
    }

    /**
     * Pairs an action number with its order object so that one shared listener can serve every
     * button in every cell.
     */
    private class TagMode {
        public int type;
        public JSONObject order;

        public TagMode(int type, JSONObject order) {
            this.type = type;
            this.order = order;
        }
    }

    /**
     * Sends the order id to mallOrderRefundCancel. On a success result the payload replaces the
     * matching row, and on the detail screen it also refreshes that screen's order and sets its
     * result. A null result or a failed result only shows a toast.
     */
    private void doCancelRefundApplyOrder(long id) {
        RequestParams params = HttpUtil.requestParams("mallOrderRefundCancel");
        params.addBodyParameter("orderId", String.valueOf(id));
        x.http().get(params, new Callback.CommonCallback<JSONObject>() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                // onFinished closes the dialog after every outcome as well, so success, error and
                // cancel each reach closeDialog twice.
                mActivity.closeDialog();
                // A null from HttpResult.createWith is handled as a generic HTTP error.
                HttpResult result = HttpResult.createWith(jsonObject);

                if (result == null) {
                    mActivity.toast(BaseActivity.DEFAULT_HTTP_ERROR);
                } else if (result.isSuccess()) {
                    mActivity.toast(result.returnMsg);
                    // The cast requires the success payload to be a JSONObject; refreshAdapter
                    // swaps it in by matching id.
                    refreshAdapter((JSONObject) result.payload);
                    if (mActivity instanceof KS_OrderDetailActivity) {
                        KS_OrderDetailActivity detailActivity = (KS_OrderDetailActivity) mActivity;
                        detailActivity.refreshOrder((JSONObject) result.payload);
                        // Result code 200 carries the updated order as a JSON string under the key
                        // order; the detail screen stays open.
                        detailActivity.setResult(200, new Intent().putExtra("order", result.payload.toString()));
                    }
                } else {
                    mActivity.toast(result.returnMsg);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Passes the request uri and the exception to HttpUtil.onError before the user
                // sees the generic error toast.
                HttpUtil.onError(params.getUri(), ex);
                mActivity.closeDialog();
                mActivity.toast(BaseActivity.DEFAULT_HTTP_ERROR);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                mActivity.closeDialog();
            }

            @Override
            public void onFinished() {
                mActivity.closeDialog();
            }
        });
    }

    /**
     * Same flow as doCancelRefundApplyOrder against mallOrderRefundApply, adding the typed reason.
     * The id is sent as optString's text form, not through optLong.
     */
    private void doRefundApplyOrder(JSONObject order, String reason) {
        RequestParams params = HttpUtil.requestParams("mallOrderRefundApply");
        params.addBodyParameter("orderId", order.optString("id"));
        params.addBodyParameter("reason", reason);
        x.http().get(params, new Callback.CommonCallback<JSONObject>() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                mActivity.closeDialog();
                HttpResult result = HttpResult.createWith(jsonObject);

                if (result == null) {
                    mActivity.toast(BaseActivity.DEFAULT_HTTP_ERROR);
                } else if (result.isSuccess()) {
                    mActivity.toast(result.returnMsg);
                    refreshAdapter((JSONObject) result.payload);
                    if (mActivity instanceof KS_OrderDetailActivity) {
                        KS_OrderDetailActivity detailActivity = (KS_OrderDetailActivity) mActivity;
                        detailActivity.refreshOrder((JSONObject) result.payload);
                        detailActivity.setResult(200, new Intent().putExtra("order", result.payload.toString()));
                    }
                } else {
                    mActivity.toast(result.returnMsg);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                HttpUtil.onError(params.getUri(), ex);
                mActivity.closeDialog();
                mActivity.toast(BaseActivity.DEFAULT_HTTP_ERROR);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                mActivity.closeDialog();
            }

            @Override
            public void onFinished() {
                mActivity.closeDialog();
            }
        });
    }

    /**
     * Same flow against mallOrderRefundDelivery, sending the tracking number and company entered
     * in DialogExpressInput.
     */
    private void doOrderRefundDelivery(JSONObject order, String refundDeliveryNo, String refundDeliveryCompany) {
        RequestParams params = HttpUtil.requestParams("mallOrderRefundDelivery");
        params.addBodyParameter("orderId", order.optString("id"));
        params.addBodyParameter("refundDeliveryNo", refundDeliveryNo);
        params.addBodyParameter("refundDeliveryCompany", refundDeliveryCompany);
        x.http().get(params, new Callback.CommonCallback<JSONObject>() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                mActivity.closeDialog();
                HttpResult result = HttpResult.createWith(jsonObject);

                if (result == null) {
                    mActivity.toast(BaseActivity.DEFAULT_HTTP_ERROR);
                } else if (result.isSuccess()) {
                    mActivity.toast(result.returnMsg);
                    refreshAdapter((JSONObject) result.payload);
                    if (mActivity instanceof KS_OrderDetailActivity) {
                        KS_OrderDetailActivity detailActivity = (KS_OrderDetailActivity) mActivity;
                        detailActivity.refreshOrder((JSONObject) result.payload);
                        detailActivity.setResult(200, new Intent().putExtra("order", result.payload.toString()));
                    }
                } else {
                    mActivity.toast(result.returnMsg);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                HttpUtil.onError(params.getUri(), ex);
                mActivity.closeDialog();
                mActivity.toast(BaseActivity.DEFAULT_HTTP_ERROR);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                mActivity.closeDialog();
            }

            @Override
            public void onFinished() {
                mActivity.closeDialog();
            }
        });
    }

    /**
     * 确认订单收货
     *
     * @param id
     */
    public void doConfrimGetOrder(long id) {
        // 数据重新刷新
        RequestParams params = HttpUtil.requestParams("mallOrderReceive");
        // Same success, failure and error handling as the other order actions, sent to
        // mallOrderReceive.
        params.addBodyParameter("orderId", String.valueOf(id));
        x.http().get(params, new Callback.CommonCallback<JSONObject>() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                mActivity.closeDialog();
                HttpResult result = HttpResult.createWith(jsonObject);

                if (result == null) {
                    mActivity.toast(BaseActivity.DEFAULT_HTTP_ERROR);
                } else if (result.isSuccess()) {
                    mActivity.toast(result.returnMsg);
                    refreshAdapter((JSONObject) result.payload);
                    if (mActivity instanceof KS_OrderDetailActivity) {
                        KS_OrderDetailActivity detailActivity = (KS_OrderDetailActivity) mActivity;
                        detailActivity.refreshOrder((JSONObject) result.payload);
                        detailActivity.setResult(200, new Intent().putExtra("order", result.payload.toString()));
                    }
                } else {
                    mActivity.toast(result.returnMsg);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                HttpUtil.onError(params.getUri(), ex);
                mActivity.closeDialog();
                mActivity.toast(BaseActivity.DEFAULT_HTTP_ERROR);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                mActivity.closeDialog();
            }

            @Override
            public void onFinished() {
                mActivity.closeDialog();
            }
        });
    }

    /**
     * 取消订单
     *
     * @param id
     */
    public void doCancelOrder(long id) {
        // 数据重新刷新
        RequestParams params = HttpUtil.requestParams("mallOrderCancel");
        // Sent to mallOrderCancel with the same handling; on success the returned order replaces
        // the row, so its buttons follow the new status.
        params.addBodyParameter("orderId", String.valueOf(id));
        x.http().get(params, new Callback.CommonCallback<JSONObject>() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                mActivity.closeDialog();
                HttpResult result = HttpResult.createWith(jsonObject);

                if (result == null) {
                    mActivity.toast(BaseActivity.DEFAULT_HTTP_ERROR);
                } else if (result.isSuccess()) {
                    mActivity.toast(result.returnMsg);
                    refreshAdapter((JSONObject) result.payload);
                    if (mActivity instanceof KS_OrderDetailActivity) {
                        KS_OrderDetailActivity detailActivity = (KS_OrderDetailActivity) mActivity;
                        detailActivity.refreshOrder((JSONObject) result.payload);
                        detailActivity.setResult(200, new Intent().putExtra("order", result.payload.toString()));
                    }
                } else {
                    mActivity.toast(result.returnMsg);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                HttpUtil.onError(params.getUri(), ex);
                mActivity.closeDialog();
                mActivity.toast(BaseActivity.DEFAULT_HTTP_ERROR);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                mActivity.closeDialog();
            }

            @Override
            public void onFinished() {
                mActivity.closeDialog();
            }
        });
    }

    /**
     * 订单支付
     *
     * @param order
     */
    private void doPayOrder(JSONObject order) {
        // Pay and delete are the only actions here that show the progress dialog before sending;
        // the others only close it.
        mActivity.showDialog();
        // 数据重新刷新
        RequestParams params = HttpUtil.requestParams("payMallOrder");
        params.addBodyParameter("orderId", String.valueOf(order.optLong("id")));
        // The amount sent is the payKCoin string that the cell shows as its total.
        params.addBodyParameter("orderKCoin", order.optString("payKCoin"));
        x.http().get(params, new Callback.CommonCallback<JSONObject>() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                mActivity.closeDialog();
                HttpResult result = HttpResult.createWith(jsonObject);

                if (result == null) {
                    mActivity.toast(BaseActivity.DEFAULT_HTTP_ERROR);
                } else if (result.isSuccess()) {
                    mActivity.toast(result.returnMsg);
                    refreshAdapter((JSONObject) result.payload);
                    if (mActivity instanceof KS_OrderDetailActivity) {
                        KS_OrderDetailActivity detailActivity = (KS_OrderDetailActivity) mActivity;
                        detailActivity.refreshOrder((JSONObject) result.payload);
                        detailActivity.setResult(200, new Intent().putExtra("order", result.payload.toString()));
                    }
                } else {
                    // On a failed pay, a payload object with a non-blank payKCoin is still swapped
                    // into the list, so a changed amount appears even though payment did not
                    // succeed. The detail screen is not refreshed in that case, and a payload
                    // without that field leaves the row unchanged.
                    if(result.payload instanceof JSONObject && StringUtils.isNotBlank(((JSONObject) result.payload).optString("payKCoin"))){
                        refreshAdapter(((JSONObject) result.payload));
                    }
                    mActivity.toast(result.returnMsg);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                HttpUtil.onError(params.getUri(), ex);
                mActivity.closeDialog();
                mActivity.toast(BaseActivity.DEFAULT_HTTP_ERROR);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                mActivity.closeDialog();
            }

            @Override
            public void onFinished() {
                mActivity.closeDialog();
            }
        });
    }

    /**
     * 删除订单
     *
     * @param id
     */
    public void doDeleteOrder(final long id) {
        // 数据重新刷新
        mActivity.showDialog();
        // Deletes the order on the server, then drops its row locally by id and starts a list
        // refresh.
        RequestParams params = HttpUtil.requestParams("mallOrderDelete");
        params.addBodyParameter("orderId", String.valueOf(id));
        x.http().get(params, new Callback.CommonCallback<JSONObject>() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                mActivity.closeDialog();
                HttpResult result = HttpResult.createWith(jsonObject);


                if (result == null) {
                    mActivity.toast(BaseActivity.DEFAULT_HTTP_ERROR);
                } else if (result.isSuccess()) {
                    mActivity.toast(result.returnMsg);
                    // Builds a new array from every row whose id differs, dropping duplicates of
                    // that id too; for rows with ids 5, 7 and 9, deleting 7 leaves 5 and 9.
                    JSONArray freshDatas = new JSONArray();
                    for (int i = 0; i < getCount(); i++) {
                        JSONObject each = (JSONObject) getItem(i);
                        if (each.optLong("id") != id) { // 排除掉此订单
                            freshDatas.put(each);
                        }
                    }
                    fillDatas(freshDatas);
                    // The local removal shows at once; the refresh started here then loads the
                    // rows again.
                    mPullToRefreshListView.setRefreshing(true);
                } else {
                    mActivity.toast(result.returnMsg);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                HttpUtil.onError(params.getUri(), ex);
                mActivity.closeDialog();
                mActivity.toast(BaseActivity.DEFAULT_HTTP_ERROR);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                mActivity.closeDialog();
            }

            @Override
            public void onFinished() {
                mActivity.closeDialog();
            }
        });
    }

    /**
     * Copies every row into a new array, putting freshOrder in place of each row with the same id,
     * then refills; an order not already listed is not added. For rows 5 and 7, a fresh order 7
     * gives 5 and the new 7, while a fresh order 8 leaves 5 and 7. A fresh order without an id
     * reads as 0 and matches only rows whose id is missing or 0.
     */
    public void refreshAdapter(JSONObject freshOrder) {
        JSONArray freshDatas = new JSONArray();
        for (int i = 0; i < getCount(); i++) {
            JSONObject each = (JSONObject) getItem(i);
            if (each.optLong("id") == freshOrder.optLong("id")) { // 把此订单刷新
                freshDatas.put(freshOrder);
            } else {
                freshDatas.put(each);
            }
        }
        fillDatas(freshDatas);
    }

}
