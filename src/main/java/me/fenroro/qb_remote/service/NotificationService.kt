/*
 * Runs as an Android service that polls a torrent server's API on a timer and posts a notification
 * when torrents newly reach an uploading state. The server and settings arrive either through the
 * start intent or through events on the shared EventFlow. Both paths swap the server, drop the
 * cached API and torrent data, and reload the stored completed list under one mutex. Each check
 * fetches incremental main data keyed by rid and merges it into a cached snapshot. It then hands
 * the uploading torrents to onCompletedList, which diffs them by hash against the previous list
 * before notifying and persisting.
 */
package me.fenroro.qb_remote.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import me.fenroro.qbRemoteFree.R
import me.fenroro.qb_remote.events.CompletedListEvent
import me.fenroro.qb_remote.events.EventFlow
import me.fenroro.qb_remote.events.ServerChangedEvent
import me.fenroro.qb_remote.events.ServiceStateEvent
import me.fenroro.qb_remote.notification.TorrentNotifications
import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.internal.platform.Platform
import okhttp3.internal.tls.OkHostnameVerifier
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class NotificationService : Service() {
    companion object {
        @Volatile
        private var instance: NotificationService? = null
    }

    private var server: Server? = null
    @Volatile
    private var api: ApiService? = null
    private var httpClient: OkHttpClient? = null
    private var mainData: MainData? = null
    /**
     * Stays null until a stored list is loaded or the first diff runs; while it is null,
     * onCompletedList posts no notification and only records the list.
     */
    var completedList: List<MainData.Torrent>? = null
    private var checkJob: Job? = null
    /**
     * Holds the three event collector jobs so onDestroy can cancel them.
     */
    private val collectors = ArrayList<Job>()
    /**
     * Keyed by the URL of the response that set the cookies; a later response from the same URL
     * replaces its entry.
     */
    private val cookieMap = HashMap<HttpUrl, List<Cookie>>()
    /**
     * Serialises server swaps and every read or write of completedList, so a diff never runs
     * against a list belonging to another server.
     */
    private val mutex = Mutex()
    private val completedListStore = CompletedListStore
    /**
     * Starts at 2 because id 1 is taken by the foreground notification; each batch takes a new id,
     * so earlier notifications are not replaced.
     */
    private var notificationId = 2
    /**
     * Polling period in seconds.
     */
    private var refreshInterval = 30
    private var notificationTitle = ""

    override fun onBind(intent: Intent): IBinder? {
        return null
    }


    override fun onCreate() {
        super.onCreate()
        instance = this

        collectors += GlobalScope.launch(Dispatchers.IO) {
            EventFlow.INSTANCE.sharedFlow.filterIsInstance<ServerChangedEvent>()
                .collect { e ->
                    runBlocking {
                        mutex.withLock {
                            // When the same server is sent again, the cached API, snapshot and
                            // session cookies are kept.
                            if (server != e.server) {
                                server = e.server
                                // Clearing api makes the next check rebuild it for the new base
                                // URL, and clearing mainData resets rid to 0, which forces a full
                                // update.
                                api = null
                                mainData = null
                                reloadCompletedList(e.server)
                            }
                        }
                    }
                }
        }

        collectors += GlobalScope.launch(Dispatchers.IO) {
            EventFlow.INSTANCE.sharedFlow.filterIsInstance<ServiceStateEvent>()
                .collect { e ->
                    if (e.running) {
                        // A missing interval keeps the previous value.
                        e.refreshInterval?.let {
                            refreshInterval = it
                        }
                        // startCheck cancels any running loop first, so repeated running events
                        // restart the loop instead of adding another.
                        startCheck()
                    } else {
                        stopCheck()
                    }
                }
        }

        collectors += GlobalScope.launch(Dispatchers.IO) {
            EventFlow.INSTANCE.sharedFlow.filterIsInstance<CompletedListEvent>()
                .collect { e ->
                    e.torrents?.let {
                        runBlocking {
                            onCompletedList(it)
                        }
                    }
                }
        }
    }

    /**
     * Notifies only torrents whose hash was absent from the previous list. For example, with a
     * previous list {a, b} and a new list {b, c}, only c is notified. The dropped a is then
     * forgotten when the new list replaces the old one.
     */
    private suspend fun onCompletedList(list: List<MainData.Torrent>) {
        mutex.withLock {
            try {
                completedList?.let { current ->
                    val hashes = current.map { it.hash }
                    val newCompletedList = list.filter { !hashes.contains(it.hash) }
                    if (newCompletedList.isNotEmpty()) {
                        // Posted on the main dispatcher; the lock is held throughout, so no other
                        // diff can interleave.
                        withContext(Dispatchers.Main) {
                            TorrentNotifications.notifyCompleted(
                                this@NotificationService,
                                newCompletedList,
                                title = notificationTitle,
                                notificationId++
                            )
                        }
                    }

                }

                // The list is replaced even when nothing was notified, so a torrent that leaves
                // and re-enters the uploading state is notified again.
                completedList = list
                // Without a server, the inline return leaves the function: the list is kept in
                // memory but not persisted, and withLock still releases the lock.
                completedListStore.store(this.server ?: return, list)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Callers hold the mutex, so this coroutine waits until they release it and then replaces
     * completedList with the stored list for that server.
     */
    private fun reloadCompletedList(server: Server) {
        GlobalScope.launch(Dispatchers.IO) {
            mutex.withLock {
                completedListStore.getList(server).also {
                    completedList = it
                }
            }
        }
    }

    override fun onDestroy() {
        checkJob?.cancel()
        collectors.forEach { it.cancel() }
        super.onDestroy()
    }

    private fun startCheck() {
        checkJob?.cancel()
        // The first check runs immediately. The interval is read on each iteration, so a changed
        // value applies after the current delay ends; for example, 30 gives 30000 ms.
        checkJob = GlobalScope.launch(Dispatchers.IO) {
            check()
            while (true) {
                delay(refreshInterval * 1000L)
                check()
            }
        }
    }

    private fun stopCheck() {
        checkJob?.cancel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.apply {
            getParcelableExtra<Server>("server")?.let {
                // The swap runs asynchronously, so a check may still run against the old server
                // before it lands.
                GlobalScope.launch {
                    mutex.withLock {

                        this@NotificationService.server = it
                        api = null
                        mainData = null
                        reloadCompletedList(it)
                    }
                }


            }
            // Unlike the event path, a missing extra resets the interval to 30 rather than keeping
            // the current value.
            refreshInterval = getIntExtra(
                "refreshInterval",
                30
            )

            getStringExtra("notificationTitle")?.let {
                notificationTitle = it
            }



            // The channel and foreground notification are only created on Android O and later; on
            // older versions the service runs as a plain started service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val channel = NotificationChannel(
                    "notification_channel",
                    getStringExtra("notificationName") ?: "Background notification service",
                    importance
                )
                val notifyMgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notifyMgr.createNotificationChannel(channel)
                val notification =
                    NotificationCompat.Builder(this@NotificationService, "notification_channel")
                        .setContentText(getStringExtra("notificationTips"))
                        .setSmallIcon(R.mipmap.ic_small_icon)
                        .build()
                startForeground(1, notification)
            }

        }

        return super.onStartCommand(intent, flags, startId)

    }

    /**
     * Errors are printed and swallowed, so one failed poll leaves the loop running and the
     * snapshot unchanged.
     */
    private suspend fun check() {
        try {
            // The API is built lazily, which covers the first run and every server swap.
            if (api == null) initApi()
            // rid 0 requests a full update; the rid returned by the server is then sent back so
            // later replies carry only changes.
            api
                ?.fetchMainData(mainData?.rid ?: 0)
                ?.also { mainData ->
                    if (mainData.fullUpdate == true) {
                        // The hash is copied from the map key into each torrent because the diff
                        // and the merge compare the hash field.
                        mainData.torrents?.forEach { (hash, torrent) ->
                            torrent.hash = hash
                        }
                        this.mainData = mainData
                    } else {
                        // A partial update that arrives with no snapshot is discarded, since there
                        // is nothing to merge it into.
                        this.mainData?.let { current ->
                            mainData.torrents?.let {
                                if (it.isNotEmpty()) {
                                    it.forEach { (hash, torrent) ->
                                        torrent.hash = hash
                                        // Known torrents are updated in place with the changed
                                        // fields, and unknown ones are added.
                                        val existing = current.torrents!![hash]
                                        if (existing == null) {
                                            current.torrents!![hash] = torrent
                                        } else {
                                            existing.update(torrent)
                                        }
                                    }
                                }
                            }

                            mainData.removedTorrents?.let {
                                if (it.isNotEmpty()) {
                                    it.forEach { hash ->
                                        current.torrents!!.remove(hash)
                                    }
                                }
                            }

                            // The rid is advanced only after the changes and removals are applied.
                            current.rid = mainData.rid
                        }
                    }


                    // Runs after every successful fetch, even when nothing changed; the diff then
                    // finds no new hashes.
                    this.mainData?.apply {
                        onCompletedList(this.torrents!!.values.filter { isUploading(it) })
                    }
                }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The state is taken as uploading when it equals "uploading" or contains "UP", for example
     * "stalledUP". contains is case-sensitive, so "uploading" needs its own test.
     */
    private fun isUploading(torrent: MainData.Torrent) =
        torrent.state!!.let { state -> state == "uploading" || state.contains("UP") }

    private fun buildBaseUrl(): String? {

        return server?.run {
            val baseUrl =
                scheme + "://" + host + (if (port.isNullOrEmpty()) "" else ":" + port)
            path.let {
                if (it.isNullOrEmpty()) {
                    baseUrl
                } else {
                    "$baseUrl/$it/"
                }
            }
        }

    }

    /**
     * An existing client is reused with its cookie jar and interceptor, but its socket factory is
     * rebuilt to match the current server.
     */
    private fun initApi() {
        val client = httpClient
        httpClient = if (client === null) {
            buildClient()
        } else {
            client.newBuilder().apply {
                // A server not marked self-signed gets the platform's default trust manager.
                if (server?.isSelfSigned == false) {
                    val manager = Platform.get().platformTrustManager()
                    sslSocketFactory(Platform.get().newSslSocketFactory(manager), manager)
                } else {
                    createSslSocketFactory()?.let {
                        sslSocketFactory(it, TrustAllManager())
                    }
                }
            }.build()
        }.also {
            // Without a server no base URL exists, so api stays null and check does nothing.
            buildBaseUrl()?.let { baseUrl ->
                api = Retrofit.Builder()
                    .apply {
                        baseUrl(baseUrl)
                        // Retrofit uses the first factory that accepts a type, so String responses
                        // such as the login reply are returned raw instead of being parsed by
                        // Gson.
                        addConverterFactory(ScalarsConverterFactory.create())
                        addConverterFactory(GsonConverterFactory.create())
                        client(it)
                    }
                    .build()
                    .create(ApiService::class.java)
            }

        }
    }

    private fun buildClient(): OkHttpClient {
        val client = OkHttpClient.Builder()
            .connectTimeout(90, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .cookieJar(object : okhttp3.CookieJar {
                // Returns the whole stored list of the first entry in which any cookie matches the
                // request URL.
                override fun loadForRequest(url: HttpUrl): List<Cookie> {
                    cookieMap.values.forEach { list ->
                        if (list.any { it.matches(url) }) return list
                    }
                    return emptyList()
                }

                override fun saveFromResponse(
                    url: HttpUrl,
                    cookies: List<Cookie>
                ) {
                    cookieMap[url] = cookies

                }

            })
            .hostnameVerifier { hostname, session -> verifyHostname(hostname, session) }


        server?.run {
            if (isSelfSigned) {
                createSslSocketFactory()?.let {
                    client.sslSocketFactory(it, TrustAllManager())
                }
            }
        }
        // On a 403 from any path not containing "login", the interceptor logs in through api and
        // retries the request once. If the login throws or its text lacks "Ok", the original 403
        // response is returned.
        return client.addInterceptor { chain ->
            chain.request().let { request ->
                val response = chain.proceed(request)
                if (response.code == 403
                    && !request.url.encodedPath.contains("login")
                ) {
                    //Session has expired
                    runBlocking {
                        try {
                            val result = api?.login(server?.username, server?.password)
                            if (result?.contains("Ok") == true) {
                                // The first response is closed before the retry so its connection
                                // can be released.
                                response.close()
                                // The retry passes through OkHttp's bridge stage again, so it
                                // picks up the cookies saved by the login.
                                chain.proceed(chain.request())
                            } else {
                                null
                            }

                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            null
                        }
                    }?.apply {
                        return@addInterceptor this
                    }
                }
                response
            }
        }.build()
    }

    private fun verifyHostname(hostname: String, session: SSLSession): Boolean {

        return server?.isSelfSigned == true || OkHostnameVerifier.verify(
            hostname,
            session
        )
    }

    private fun createSslSocketFactory(): SSLSocketFactory? {
        try {
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, arrayOf<TrustManager>(TrustAllManager()), SecureRandom())
            return sslContext.socketFactory
        } catch (ignored: Exception) {
        }
        return null
    }

    private class TrustAllManager : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {}

        override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {}

        override fun getAcceptedIssuers(): Array<X509Certificate> {
            return arrayOf()
        }
    }
}
