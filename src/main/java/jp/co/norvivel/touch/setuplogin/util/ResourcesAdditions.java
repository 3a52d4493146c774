package jp.co.norvivel.touch.setuplogin.util;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * リソース操作の追加機能.
 *
 */
public final class ResourcesAdditions {

    private ResourcesAdditions() {
    }

    /**
     * XMLリソースの &lt;extra android:name android:value&gt; 要素を Bundle にして取得する.
     *
     * @param resources リソース
     * @param xmlId     XMLリソースID
     * @return 名前と値の Bundle
     * @throws XmlPullParserException XMLの解析に失敗した場合
     * @throws IOException XMLの読み込みに失敗した場合
     */
    public static Bundle getResourcesExtras(Resources resources, int xmlId)
            throws XmlPullParserException, IOException {
        Bundle extras = new Bundle();
        XmlResourceParser parser = resources.getXml(xmlId);
        try {
            // ルート要素まで進め、その子要素を読む
            int type = parser.next();
            while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
                type = parser.next();
            }
            resources.parseBundleExtras(parser, extras);
        } finally {
            parser.close();
        }
        return extras;
    }
}
