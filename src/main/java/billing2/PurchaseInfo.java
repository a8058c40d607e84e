/*
 * Plain holder for one in-app purchase; toString renders it as sku=a&coin=10&price=120&status=9
 * with ASCII digits.
 */
package billing2;

import java.util.Locale;

/**
 * アプリ内課金購入情報
 */
public class PurchaseInfo {

	// 商品ID
	public String sku = null;
	// コイン数
	public int coin = 0;
	// 値段
	public int price = 0;
	// ステータス
	public int status = 9;

	@Override
	public String toString() {
	    return String.format(Locale.US, "sku=%s&coin=%d&price=%d&status=%d", sku, coin, price, status);
	}
}
