/*
 * Supplies an OkHttp interceptor that answers selected API calls with JSON read from the app's
 * testdata assets instead of the network. Each request's URL path is checked against
 * mockingFileMap, and POST bodies are read to decide whether a match applies. A nonempty asset
 * produces a synthetic 200 response after a two-second pause, and any other request is passed on
 * with chain.proceed.
 */
package com.galrelia.smarthome.ui.device.camera.storage.mock

import android.os.SystemClock
import com.galrelia.smarthome.SmartApplication
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import java.io.IOException

class CameraStorageMock {
    companion object {
        const val MOCK_CAMERA_STORAGE_API = false
        /**
         * Keys are path fragments matched with contains, and values are asset file names under
         * testdata/.
         */
        private val mockingFileMap = mapOf(
            "v1.0/api/storage-setting" to "camera_storage_config",
            "v1.0/api/devices/command" to "camera_save_storage_fail"
        )

        @JvmStatic
        fun getIntercept(): Interceptor {
            return Interceptor { chain ->
                val rawUrl = chain.request().url().uri()
                var responseString = ""
                // Every entry is checked, so if several match, the last asset read supplies the
                // response.
                for ((path, fileName) in mockingFileMap) {
                    if (rawUrl.toURL().path.contains(path)) {
                        if (chain.request().method() == "POST") {
                            val body = bodyToString(chain.request().body())
                            // Only mock POST requests that touch the sdcard setting
                            if (body != null && !body.contains("sdcard")) continue
                        }
                        responseString =
                            SmartApplication.self().assets.open("testdata/$fileName").bufferedReader()
                                .use { it.readText() }
                    }
                }
                // An empty asset file also falls through to the real request.
                if (responseString.isNotEmpty()) {
                    // Fake loading slow
                    SystemClock.sleep(2000)
                    // The JSON text is used both as the status message and as the body.
                    Response.Builder()
                        .code(200)
                        .message(responseString)
                        .request(chain.request())
                        .protocol(Protocol.HTTP_1_0)
                        .body(ResponseBody.create(MediaType.parse("application/json"), responseString.toByteArray()))
                        .addHeader("content-type", "application/json")
                        .build()
                } else {
                    chain.proceed(chain.request())
                }
            }
        }

        fun bodyToString(request: RequestBody?): String? {
            val buffer = Buffer()
            return try {
                // The early return of "" still runs the finally block, so the buffer is closed on
                // every path.
                request?.writeTo(buffer) ?: return ""
                buffer.readUtf8()
            } catch (e: IOException) {
                "did not work"
            } finally {
                runCatching {
                    buffer.close()
                }
            }
        }
    }
}
