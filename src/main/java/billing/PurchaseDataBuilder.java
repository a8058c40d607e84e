/*
 * Builds the receipt JSON string for a purchase from PurchaseData and the store's formatted price
 * by concatenating strings. parsePrice splits a localized price into unit and number: for "¥1,200"
 * it gives unit "¥" and price "1200". currency_price holds the parsed number, while currency_unit
 * holds the whole price string URL-encoded. signature_items is inserted without quotes, so it must
 * already be a JSON value.
 */
package billing;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import debuglog.Logger;

public abstract class PurchaseDataBuilder {
    static final String TAG = "PurchaseDataBuilder";

    /**
     * Form encoding in UTF-8, so "¥1,200" becomes "%C2%A51%2C200" and spaces become "+".
     */
    private static String urlEncode(String target) {
        String encodedString = null;
        try {
            encodedString = URLEncoder.encode(target, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            // UTF8なのでハンドリングしない
            e.printStackTrace();
        }
        return encodedString;
    }

    /**
     * ジェソンデータ作成
     *
     * @param purchaseInfo 購入information
     * @param price        Google Play side price(null is accepted)
     * @return The json data (null on failure)
     */
    public static String makeData(final PurchaseData purchaseInfo, final String price) {

        Logger.debug(TAG, "makeData purchase.sku = " + purchaseInfo.getSku() + " price = " + price);
        String purchasePrice;

        if (price == null) {
            purchasePrice = "0";
        } else {
            purchasePrice = price;
        }
        final StringBuffer json;
        try {
            json = new StringBuffer();

            final String[] tmp = parsePrice(purchasePrice);
            final String currency_price = tmp[1];
            // "currency_price","currency_unit","quantity","signature_items","signature","product_id"
            Logger.debug(TAG, "makeData price = " + purchasePrice + " currency_unit = " + tmp[0] + " currency_price = " + tmp[1]);
            json.append("{\"currency_price\":\"")
                    .append(currency_price)
                    .append("\"")
                    .append(",\"currency_unit\":\"")
                    .append(urlEncode(purchasePrice))
                    .append("\"")
                    .append(",\"quantity\":\"")
                    .append("1")
                    .append("\"")
                    .append(",\"signature_items\":")
                    .append(purchaseInfo.signatureItems)
                    .append(",\"signature\":\"")
                    .append(purchaseInfo.signature)
                    .append("\"")
                    .append(",\"product_id\":\"")
                    .append(purchaseInfo.productId)
                    .append("\"")
                    .append("}");
        } catch (final Exception e) {
            Logger.error(TAG, "makeData Exception");
            e.printStackTrace();
            return null;
        }

        return json.toString();
    }

    /**
     * 価格パース処理 ※金額とフォーマットの解析処理
     *
     * @param price 価格
     * @return 解析済み[0]に判別通貨記号など、[1]に価格が入る
     */
    private static String[] parsePrice(final String price) {

        // 前後の空白を消す
        final String trimData = price.replaceAll("^ +| +$", "");

        // 数字から始まる場合は、先頭の数字＋「.」+数字を取り除いた残りを単位とする
        // 記号から始まる場合は、末尾の数字を取り除いた残りを単位とする
        final Pattern startPattern = Pattern.compile("^\\d.*");
        final boolean startNum = startPattern.matcher(trimData).matches();
        final Pattern endPattern;
        if (startNum) {
            // The unescaped dot matches any character, so groups separated by ",", "." or a space
            // count as one number; "1,200 kr" gives unit "kr" and number "1,200".
            endPattern = Pattern.compile("^\\d+(?:.\\d+)*");
        } else {
            endPattern = Pattern.compile("\\d+(?:.\\d+)*$");
        }
        final Matcher endMatch = endPattern.matcher(trimData);

        final String currency_unit = endMatch.replaceFirst("");
        // Removes the unit text wherever it appears, leaving the numeric part.
        final String currency_price = trimData.replace(currency_unit, "");

        String resultCurrency_unit;
        String resultCurrency_price;
        // 市場から取得した45 ,23 456.78や 45Rp 23,456.78など単位と金額のみを抽出する
        final String trim_cUnit = currency_unit.replaceAll("^ +| +$", "");
        final String trim_cPrice = currency_price.replaceAll("^\\D+|\\D+$", "");
        // A comma before exactly three digits is a thousands separator and is dropped. Each other
        // non-digit becomes "_", the first "_" becomes the decimal point and the rest are removed,
        // so "12.99" stays "12.99" and "1,200" becomes "1200".
        final String unmark_cPrice = trim_cPrice.replaceAll(",(\\d{3})", "$1").replaceAll("\\D", "_").replaceFirst("_", ".").replaceAll("_", "");

        // ※金額が読み取れない場合は0を入れ、単位には元の文字列を使う
        if (unmark_cPrice.matches("^\\d+(\\.\\d+)?$") && trim_cUnit != null) {
            resultCurrency_unit = trim_cUnit;
            resultCurrency_price = unmark_cPrice;
        } else {
            resultCurrency_unit = price;
            resultCurrency_price = "0";
        }

        Logger.debug(TAG, "makePrice currency_unit = " + resultCurrency_unit + " currency_price = " + resultCurrency_price);

        String[] values = {resultCurrency_unit, resultCurrency_price};

        return values;
    }

}
