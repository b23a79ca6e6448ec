// Stand-in for the UC game SDK's public order result bean (an SDK class the bundled code uses but the app does not ship).
// What a pay callback hands back; toString is the text the pay page receives.

package cn.uc.gamesdk.info;

import java.io.Serializable;

public class OrderInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String orderId;
    private float orderAmount;
    private int payWay;
    private String payWayName;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public float getOrderAmount() {
        return orderAmount;
    }

    public void setOrderAmount(float orderAmount) {
        this.orderAmount = orderAmount;
    }

    public int getPayWay() {
        return payWay;
    }

    public void setPayWay(int payWay) {
        this.payWay = payWay;
    }

    public String getPayWayName() {
        return payWayName;
    }

    public void setPayWayName(String payWayName) {
        this.payWayName = payWayName;
    }

    public String toString() {
        return "orderId=" + orderId + ",orderAmount=" + orderAmount + ",payWay=" + payWay + ",payWayName=" + payWayName;
    }
}
