/*
 * NewPipe's Downloader for the whole app: performs each request the extractor makes (method,
 * headers, body) over real HTTP with HttpURLConnection and hands back the code, message, headers,
 * body and the URL the answer finally came from. One shared instance serves YouTubeModule,
 * AutoSearch and StreamResolver.
 */
package com.rallabex.youtube

import java.net.HttpURLConnection
import java.net.URL
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response

/** Client HTTP condiviso con cui NewPipe Extractor scarica pagine e dati. */
class YouTubeDownloader private constructor() : Downloader() {

    override fun execute(request: Request): Response {
        val conn = URL(request.url()).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = request.httpMethod()
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            // A User-Agent given by the request wins over the default one.
            conn.setRequestProperty("User-Agent", USER_AGENT)
            for ((name, values) in request.headers()) {
                conn.setRequestProperty(name, values.joinToString(", "))
            }
            request.dataToSend()?.let { body ->
                conn.doOutput = true
                conn.outputStream.use { it.write(body) }
            }
            val code = conn.responseCode
            // Error answers have their body on the error stream, which may be absent.
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val body = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            // The status line comes under a null key, which is left out.
            val headers = conn.headerFields.filterKeys { it != null }
            return Response(code, conn.responseMessage, headers, body, conn.url.toString())
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        private const val TIMEOUT_MS = 30_000
        private const val USER_AGENT = "Mozilla/5.0 (Linux; Android)"

        private val shared by lazy { YouTubeDownloader() }

        /** L'unica istanza condivisa. */
        @JvmStatic
        fun getInstance(): YouTubeDownloader = shared
    }
}
