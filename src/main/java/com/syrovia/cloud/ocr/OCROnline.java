/*
 * Runs online text recognition for a bitmap or an image file through one lazily created shared
 * instance and a static OkHttp client. Each request first needs an access token, taken from
 * memory, then from a file in the history folder, or else fetched from the auth endpoint with a
 * client-credentials grant and saved back to that file. The image is sent as Base64 in a form post
 * to the recognize endpoint for the mode in the current Builder, which also supplies extra form
 * fields and, for files, the resize box and quality. Network replies reach the OnResultListener on
 * OkHttp's callback threads, and a token the service rejects is cleared so the next call fetches a
 * new one.
 */
package com.syrovia.cloud.ocr;

import android.graphics.Bitmap;

import com.syrovia.cloud.Base;
import com.syrovia.cloud.ocr.model.AccessToken;
import com.syrovia.cloud.ocr.model.OcrError;
import com.syrovia.cloud.ocr.model.OcrResult;
import com.syrovia.common.DzBitmap;
import com.syrovia.common.DzFile;
import com.syrovia.common.DzString;
import com.syrovia.editor.label.manager.FilePathManager;
import com.syrovia.view.DzResource;
import com.syrovia.wdcloud.R;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class OCROnline {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object.
     */
    private static volatile OCROnline instance;

    private OCROnline() {
        // The client is static and built only by the first constructor call; every request it
        // sends gets the form content type and JSON accept headers.
        if (HTTP_CLIENT == null) {
            HTTP_CLIENT = new OkHttpClient().newBuilder().addInterceptor(chain -> {
                Request.Builder request = chain.request().newBuilder();
                request.addHeader("Content-Type", "application/x-www-form-urlencoded");
                request.addHeader("Accept", "application/json");
                return chain.proceed(request.build());
            }).build();
        }
    }

    public static OCROnline getInstance() {
        if (instance == null) {
            synchronized (OCROnline.class) {
                if (instance == null) {
                    instance = new OCROnline();
                }
            }
        }
        return instance;
    }

    private static final String OCR_CONFIG_FILE = "ocr_config.bin";
    // The service address is a setting (ocr_url), so a run can point it at this machine.
    private static final String OCR_URL = DzResource.getStringWithDefaultValue(R.string.ocr_url, "https://aip.baidubce.com");
    private static final String AUTH_HOST = OCR_URL + "/oauth/2.0/token";
    /**
     * The mode and the token are appended per call as RECOGNIZE_HOST + mode + "?access_token=" +
     * token.
     */
    private static final String RECOGNIZE_HOST = OCR_URL + "/rest/2.0/ocr/v1/";
    private static OkHttpClient HTTP_CLIENT;
    /**
     * Read when a request is built, so a Builder set by newBuilder applies to requests started
     * afterwards.
     */
    private Builder mBuilder = new Builder();
    /**
     * In-memory token, filled from the config file or the auth reply and cleared when the service
     * rejects it.
     */
    private AccessToken mAccessToken;

    public OCROnline newBuilder(Builder builder) {
        // A null Builder restores the defaults; the shared instance is returned for chaining.
        mBuilder = (builder == null) ? new Builder() : builder;
        return instance;
    }

    public AccessToken getAccessTokenCache() {
        // The file is read only while no token is in memory, so an expired in-memory token is not
        // replaced from the file and leads to a network fetch.
        if (mAccessToken == null) {
            mAccessToken = Base.parse(DzFile.loadString(FilePathManager.sHistoryPath + OCR_CONFIG_FILE), AccessToken.class);
        }
        if (isTokenValid()) {
            return mAccessToken;
        } else {
            return null;
        }
    }

    public void getAccessToken(OnResultListener<AccessToken> listener) {
        // A valid cached token reaches the listener synchronously on the caller's thread with no
        // network call.
        AccessToken accessToken = getAccessTokenCache();

        if (accessToken != null) {
            if (listener != null) {
                listener.onResult(accessToken);
            }
            return;
        }
        Request request;
        try {
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("grant_type", "client_credentials");
            builder.add("client_id", getApiKey());
            builder.add("client_secret", getSecretKey());

            FormBody body = builder.build();
            request = new Request.Builder().url(AUTH_HOST).post(body).build();

            HTTP_CLIENT.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (listener != null) {
                        listener.onError(new OcrError(283505, "请求异常！"));
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful() && response.body() != null) {
                        AccessToken accessToken = Base.parse(response.body().string(), AccessToken.class);
                        if (accessToken != null) {
                            // The expires-in value is copied with setExpiresOut before caching;
                            // the listener is notified before the token is written to the config
                            // file.
                            accessToken.setExpiresOut(accessToken.getExpiresIn());
                            mAccessToken = accessToken;
                            if (listener != null) {
                                listener.onResult(accessToken);
                            }
                            DzFile.saveString(FilePathManager.sHistoryPath + OCR_CONFIG_FILE, accessToken.toString());
                            return;
                        }
                    }

                    // Reached for HTTP errors, an empty body or a reply that does not parse into a
                    // token.
                    response.close();
                    if (listener != null) {
                        listener.onError(new OcrError("请求鉴权失败！"));
                    }
                }
            });

        } catch (Exception e) {
            // Failures while building or enqueuing the request are reported with the same code as
            // a network failure.
            if (listener != null) {
                listener.onError(new OcrError(283505, "请求异常！"));
            }
            e.printStackTrace();
        }
    }


    /**
     * Synchronized on the instance; true only when a token is in memory and its isValid reports
     * true.
     */
    private synchronized boolean isTokenValid() {
        return mAccessToken != null && mAccessToken.isValid();
    }

    /**
     * The bitmap is encoded as given, without the resizing or the size check of the file variant.
     */
    public void startRecognize(Bitmap bitmap, OnResultListener<String> listener) {

        getAccessToken(new OnResultListener<AccessToken>() {
            @Override
            public void onResult(AccessToken result) {
                if (mBuilder == null) {
                    mBuilder = new Builder();
                }
                String imageB64 = OCROnline.this.getValidContent(bitmap);
                generateRecognizeRequest(result.getAccessToken(), imageB64, listener);
            }

            @Override
            public void onError(OcrError error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    public void startRecognize(String imagePath, OnResultListener<String> listener) {

        getAccessToken(new OnResultListener<AccessToken>() {
            @Override
            public void onResult(AccessToken result) {
                if (mBuilder == null) {
                    mBuilder = new Builder();
                }
                // The file is fitted inside the Builder's box with its quality; a resize failure
                // gives null, which ends the loop and is reported by generateRecognizeRequest as
                // an image error.
                Bitmap bitmap = ImageUtils.resize(imagePath, mBuilder.getDstWidth(), mBuilder.getDstHeight(), mBuilder.getQuality());
                String imageB64 = getValidContent(bitmap);
                float resizeFactor = 1f;
                // 数据超过 8MB 时逐步缩小图片
                while (imageB64 != null && imageB64.getBytes().length > 8 * 1024 * 1024) {
                    // Each retry shrinks the box by another tenth of the Builder size, so the
                    // third attempt uses about 0.8 of the width and height.
                    resizeFactor -= 0.1f;
                    bitmap = ImageUtils.resize(imagePath, (int) (mBuilder.getDstWidth() * resizeFactor),
                            (int) (mBuilder.getDstHeight() * resizeFactor), mBuilder.getQuality());
                    imageB64 = getValidContent(bitmap);
                }
                generateRecognizeRequest(result.getAccessToken(), imageB64, listener);
            }

            @Override
            public void onError(OcrError error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    public void generateRecognizeRequest(String token, String imageB64, OnResultListener<String> listener) {
        // An empty or null image is reported to the listener without sending any request.
        if (DzString.isEmpty(imageB64)) {
            if (listener != null) {
                listener.onError(new OcrError("解析图片数据异常！"));
            }
            return;
        }
        Request request;
        try {
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("image", imageB64);
            //判断图片朝向
            builder.add("detect_direction", "true");
            // Extra params are added after image and detect_direction; entries with blank keys are
            // skipped and values go in unchanged.
            if (mBuilder.getParams() != null && !mBuilder.getParams().isEmpty()) {
                for (Map.Entry<String, String> entry : mBuilder.getParams().entrySet()) {
                    String key = entry.getKey();
                    if (!DzString.isTrimEmpty(key)) {
                        builder.add(key, entry.getValue());
                    }
                }
            }
            FormBody body = builder.build();
            request = new Request.Builder().url(RECOGNIZE_HOST + mBuilder.getMode() + "?access_token=" + token).post(body).build();

            HTTP_CLIENT.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (listener != null) {
                        listener.onError(new OcrError(283505, "请求异常！"));
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful() && response.body() != null) {
                        String jsonRes = response.body().string();
                        try {
                            OcrResult result = new OcrResult();
                            JSONObject json = new JSONObject(jsonRes);
                            // A reply with error_code is a service error; otherwise the raw JSON
                            // is kept and later handed to the listener unparsed.
                            if (json.has("error_code")) {
                                int error_code = json.optInt("error_code");
                                String error_msg = json.optString("error_msg");
                                String log_id = json.optString("log_id");
                                result.setErrorCode(error_code);
                                result.setErrorMsg(error_msg);
                                result.setLogId(log_id);
                            } else {
                                String log_id = json.optString("log_id");
                                result.setLogId(log_id);
                                result.setJsonRes(jsonRes);
                            }

                            // The cached token and its file are dropped so the next call fetches a
                            // new one. The listener is notified whether or not deleting the file
                            // reports success.
                            if (result.isInvalidTokenError()) {
                                clearAccessToken();
                                if (listener != null) {
                                    listener.onError(new OcrError("鉴权信息失效，请重试！"));
                                }
                                return;
                            } else if (result.isParseError()) {
                                if (listener != null) {
                                    listener.onError(new OcrError(result.getErrorMsg()));
                                }
                                return;
                            }
                            //解析结果
                            if (listener != null) {
                                listener.onResult(result.getJsonRes());
                            }
                            return;
                        } catch (Exception e) {
                            // A reply that is not JSON falls through to the generic failure below.
                            e.printStackTrace();
                        }
                    }

                    // Reached for HTTP errors, empty bodies and JSON exceptions; the successful
                    // paths have already read the body with string(), which closes it.
                    response.close();
                    if (listener != null) {
                        listener.onError(new OcrError("识别失败！"));
                    }
                }
            });
        } catch (Exception e) {
            // Synchronous build or enqueue errors use the same code as a network failure.
            if (listener != null) {
                listener.onError(new OcrError(283505, "请求异常！"));
            }
            e.printStackTrace();
        }
    }

    /**
     * 图片转 Base64
     */
    private String getValidContent(Bitmap bitmap) {
        // A null bitmap gives null, which generateRecognizeRequest reports as an image error.
        if (bitmap != null) {
            return DzBitmap.bitmapToBase64(bitmap);
        }
        return null;
    }

    private boolean clearAccessToken() {
        // Clears both the memory copy and the config file, so neither source in
        // getAccessTokenCache can return the rejected token.
        mAccessToken = null;
        return DzFile.delete(FilePathManager.sHistoryPath + OCR_CONFIG_FILE);
    }

    /**
     * Both credentials are resource strings passed through DzString.simpleEncrypt before being
     * sent in the grant form.
     */
    private String getApiKey() {
        return DzString.simpleEncrypt(DzResource.getString(R.string.ocr_api_key));
    }

    private String getSecretKey() {
        return DzString.simpleEncrypt(DzResource.getString(R.string.ocr_secret_key));
    }

    /**
     * A source-retention annotation whose string constants name the modes for Builder.setMode;
     * each becomes the last path segment of the recognize URL.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface OCR_MODE {
        /**
         * 高精度-文本扫描
         */
        String ACCURATE_BASIC = "accurate_basic";
        /**
         * 通用文字识别
         */
        String GENERAL = "general";
        /**
         * 通用文字识别
         */
        String GENERAL_BASIC = "general_basic";
        /**
         * 营业执照
         */
        String BUSINESS_LICENSE = "business_license";
        /**
         * 高精度-通用文字识别
         */
        String ACCURATE = "accurate";
        /**
         * 表格文字识别
         */
        String TABLE = "table";
    }

    /**
     * Request settings with defaults of GENERAL mode, no extra params and a 1080x1080 box at
     * quality 80; setters store values unchecked and return the Builder for chaining.
     */
    public static final class Builder {
        private String mode = OCR_MODE.GENERAL;
        private Map<String, String> params;
        private int dstWidth = 1080;
        private int dstHeight = 1080;
        private int quality = 80;

        public Builder setMode(String mode) {
            this.mode = mode;
            return this;
        }

        public Builder setParams(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public Builder setDstWidth(int dstWidth) {
            this.dstWidth = dstWidth;
            return this;
        }

        public Builder setDstHeight(int dstHeight) {
            this.dstHeight = dstHeight;
            return this;
        }

        public Builder setQuality(int quality) {
            this.quality = quality;
            return this;
        }

        public String getMode() {
            return mode;
        }

        public Map<String, String> getParams() {
            return params;
        }

        public int getDstWidth() {
            return dstWidth;
        }

        public int getDstHeight() {
            return dstHeight;
        }

        public int getQuality() {
            return quality;
        }
    }

}
