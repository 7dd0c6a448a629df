/*
 * Defines the data model and request helpers for shop and introduction entries fetched from the
 * cloud. Both entry kinds share the fields of BaseShopInfo and a comparison that reports content
 * changes and version changes separately. Each list type adds a file version to the items. Both
 * request classes call the same /api/shop endpoint with GET and differ only in category and reply
 * class. They hand either the parsed list or the failure ApiResult to one callback, which
 * ShopManager consumes; toString on an entry yields the local image path ShopManager computes.
 */
package com.syrovia.cloud.shop;

import com.alibaba.fastjson.annotation.JSONField;
import com.syrovia.cloud.ApiResult;
import com.syrovia.cloud.Base;
import com.syrovia.cloud.OnCompleteCallback;
import com.syrovia.cloud.login.LoginManager;
import com.syrovia.common.DzString;
import com.yanzhenjie.nohttp.RequestMethod;

import java.util.HashMap;
import java.util.Map;

public interface Shop {

    /**
     * Defaults used by the no-argument request methods; the category value selects which entry
     * kind the server returns.
     */
    String DEFAULT_LOGIN_ID = "DeTong";
    String DEFAULT_LANGUAGE = "zh";
    String SHOP_CATEGORY = "Shop";
    String INTRODUCTION_CATEGORY = "Introduction";

    /**
     * shopNameF is the key ShopManager uses both for its maps and for the image file name, so two
     * entries with the same name replace each other.
     */
    abstract class BaseShopInfo extends Base.CBase {
        @JSONField
        public String groupNameF;
        @JSONField
        public String shopNameF;
        @JSONField
        public String describe;
        @JSONField
        public String shopURL;
        @JSONField
        public String imageURL;
        @JSONField
        public String shopVersion;
        @JSONField
        public int shopFlag;

        /**
         * True when any bit of flags is set, e.g. shopFlag 5 (0101) with flags 6 (0110) gives
         * 0100, so true; flags 0 is always false.
         */
        public boolean hasFlag(int flags) {
            return (shopFlag & flags) != 0;
        }

        /**
         * Compares every displayed field but leaves shopVersion out, so a version bump alone is
         * reported only by isVersionChanged.
         */
        protected boolean isContentChanged(BaseShopInfo object) {
            return !DzString.equals(groupNameF, object.groupNameF)
                    || !DzString.equals(shopNameF, object.shopNameF)
                    || !DzString.equals(describe, object.describe)
                    || !DzString.equals(shopURL, object.shopURL)
                    || !DzString.equals(imageURL, object.imageURL)
                    || shopFlag != object.shopFlag;
        }

        protected boolean isVersionChanged(BaseShopInfo object) {
            return !DzString.equals(shopVersion, object.shopVersion);
        }
    }

    class ShopInfo extends Shop.BaseShopInfo {

        @Override
        public Base.CResult compareTo(Base.CBase object) {
            // Anything other than a ShopInfo, null included since instanceof is false for null,
            // counts as fully changed. ShopManager treats every result other than Equal as a
            // reason to replace the entry and download its image again.
            if (object instanceof ShopInfo) {
                return Base.CBase.union(isContentChanged((ShopInfo) object), isVersionChanged((ShopInfo) object));
            } else {
                return Base.CResult.BothChanged;
            }
        }

        @Override
        public String toString() {
            // Returns the local image path, which is null when shopNameF is empty or the path
            // falls outside the shop folder.
            return ShopManager.getShopFile(this);
        }
    }

    /**
     * Holds the items list and language from VersionItems; ShopManager reads both when saving and
     * reloading.
     */
    class ShopInfos extends ApiResult.VersionItems<ShopInfo> {
        @JSONField
        public String fileVersion;
    }

    /**
     * Mirrors ShopInfo; comparing it with a ShopInfo yields BothChanged.
     */
    class IntroductionInfo extends Shop.BaseShopInfo {

        @Override
        public Base.CResult compareTo(Base.CBase object) {
            if (object instanceof IntroductionInfo) {
                return Base.CBase.union(isContentChanged((IntroductionInfo) object), isVersionChanged((IntroductionInfo) object));
            } else {
                return Base.CResult.BothChanged;
            }
        }

        @Override
        public String toString() {
            return ShopManager.getIntroductionFile(this);
        }
    }

    class IntroductionInfos extends ApiResult.VersionItems<IntroductionInfo> {
        @JSONField
        public String fileVersion;
    }

    class ShopRequest {

        public static void getShopInfos(final OnCompleteCallback callback) {
            getShopInfos(Shop.DEFAULT_LOGIN_ID, Shop.SHOP_CATEGORY, Shop.DEFAULT_LANGUAGE, callback);
        }

        /**
         * The three values are sent as GET parameters, so the server chooses entries by login,
         * category and language.
         */
        public static void getShopInfos(String loginID, String category, String language, final OnCompleteCallback callback) {
            Map<String, String> params = new HashMap<>();
            params.put("loginID", loginID);
            params.put("category", category);
            params.put("language", language);
            String url = LoginManager.sCloudURL + "/api/shop";
            // On success the callback receives ShopInfos, on failure the ApiResult, so it must
            // branch on type.
            ApiResult.request(url, params, RequestMethod.GET, ShopInfos.class, new ApiResult.Listener<ShopInfos>() {
                @Override
                public void onSucceed(ShopInfos item) {
                    super.onSucceed(item);
                    if (callback != null) {
                        callback.onComplete(item);
                    }
                }

                @Override
                public void onFailed(ApiResult failed) {
                    super.onFailed(failed);
                    if (callback != null) {
                        callback.onComplete(failed);
                    }
                }
            });
        }
    }

    class IntroductionRequest {

        public static void getIntroductionInfos(final OnCompleteCallback callback) {
            getIntroductionInfos(Shop.DEFAULT_LOGIN_ID, Shop.INTRODUCTION_CATEGORY, Shop.DEFAULT_LANGUAGE, callback);
        }

        /**
         * Same request as ShopRequest.getShopInfos, with the reply parsed into IntroductionInfos
         * instead.
         */
        public static void getIntroductionInfos(String loginID, String category, String language, final OnCompleteCallback callback) {
            Map<String, String> params = new HashMap<>();
            params.put("loginID", loginID);
            params.put("category", category);
            params.put("language", language);
            String url = LoginManager.sCloudURL + "/api/shop";
            ApiResult.request(url, params, RequestMethod.GET, IntroductionInfos.class, new ApiResult.Listener<IntroductionInfos>() {
                @Override
                public void onSucceed(IntroductionInfos item) {
                    super.onSucceed(item);
                    if (callback != null) {
                        callback.onComplete(item);
                    }
                }

                @Override
                public void onFailed(ApiResult failed) {
                    super.onFailed(failed);
                    if (callback != null) {
                        callback.onComplete(failed);
                    }
                }
            });
        }
    }
}
