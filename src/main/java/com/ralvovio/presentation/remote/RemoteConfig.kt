/*
 * Keeps a server-supplied configuration in an encrypted key-value store and exposes it as
 * properties for the rest of the app. Host entries are first gathered from several remote sources,
 * and the first non-empty payload is parsed into a host list. Each of those hosts is then asked
 * for its config or version, the first answer wins, and its fields are written back through the
 * private setters. If that chain fails, the same requests go to a built-in default host.
 * Separately, selectHost and refreshConfig ping stored hosts, save the first reachable one as the
 * base URL and announce it on RxBus.
 */
package com.ralvovio.presentation.remote

import android.text.TextUtils
import com.hwangjr.rxbus.RxBus
import com.ralvovio.common.cache.DiskCache
import com.ralvovio.connect.ConnectSettings
import com.ralvovio.demo.AppFlags
import com.ralvovio.demo.AppHolder
import com.ralvovio.demo.AppPreferences
import com.ralvovio.demo.DebugLog
import com.ralvovio.demo.HostProber
import com.ralvovio.demo.HttpClientFactory
import com.ralvovio.demo.JsonParser
import com.ralvovio.demo.KeyCodec
import com.ralvovio.demo.KeyValueStore
import com.ralvovio.demo.NotificationStore
import com.ralvovio.demo.PayloadDecoder
import com.ralvovio.demo.SessionState
import com.ralvovio.demo.SplashListener
import com.ralvovio.demo.StringUtils
import com.ralvovio.demo.TextCipher
import com.ralvovio.presentation.bean.Animator
import com.ralvovio.presentation.bean.Config
import com.ralvovio.presentation.bean.Version
import com.ralvovio.presentation.entity.HostEntity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import java.io.IOException
import java.net.URL
import java.util.concurrent.TimeUnit

@Suppress("unused", "MemberVisibilityCanBePrivate", "UNUSED_PARAMETER")
object RemoteConfig {
    /**
     * Backing field for the cache getter; stays null until the first read or write creates the
     * store.
     */
    private var configCache: KeyValueStore? = null

    private val hostSourceBase: String =
        TextCipher.decodeLiteral("2E232614477C496B354A32012F40464A2B4E370811074A2C104D1D03067819085A154D204E1629111D2D55455716364E4C5D352321")
    /**
     * The seven hostUrl literals are decoded once, when the object is initialized, and are the
     * sources raced by fetchHostsFromSource.
     */
    private val hostUrl1: String =
        TextCipher.decodeLiteral("2E232614477C496B354A32082B0C0B46290C683B141F50070B0A1B010D3113001B0145304E092915462546194B1C371557")
    private val hostUrl2: String =
        TextCipher.decodeLiteral("2E232614477C496B2042314A2D07514D330332170101461C0A511D0017791908595C542B1410274B4628515B465C270E4A542F307D0955351221200C2E0B391A56")
    private val hostUrl3: String =
        TextCipher.decodeLiteral("2E232614477C496B224F33102543514D230C224A0B00565E074B55060C391D0C5B1D43690008211F472E57450D102B0C0B5A29242617")
    private val hostUrl4: String =
        TextCipher.decodeLiteral("2E232614477C496B354B361625165C0B250E2A4B0C075103171F574111360D49531A502F14063D15573257594D07210F501C25383F4B442A13303D0E320C2F03400A250E29020D140A1E05560C0B11781208470757")
    private val hostUrl5: String =
        TextCipher.decodeLiteral("2E232614477C496B354B361625165C0B250E2A4B0C075103171F574111360D49531A502F14063D15573257594D07210F501C25383F4B442A13303D0E320C2F03400A250E29020D140A1E05560C0B11781208470757")
    private val hostUrl6: String =
        TextCipher.decodeLiteral("2E232614477C496B2042314A2C0F56512108334A0B01425C14490D1A0C7A0E0F511E4168020B26005B271B5B42003004561D2E38211047")
    private val hostUrl7: String =
        TextCipher.decodeLiteral("2E232614477C496B224F33102543460B200D3E4A0016535C0C4A0B1A10")

    val isEnabled: Boolean
        get() = true

    /**
     * Turns true after loadHostsFromSources has parsed and cached a non-empty host list.
     */
    val isInitialized: Boolean
        get() = readBoolean("_in", false)

    /**
     * The elvis supplies 1 whenever the stored value comes back null.
     */
    val notice: Int
        get() = readInt("notice", 1) ?: 1

    val reCaptchaUrl: String
        get() = "${baseUrl}/reCAPTCHA.html"

    /**
     * Holds the host last saved by saveHost. The same literal is readString's default and
     * firstNotEmpty's second argument.
     */
    val baseUrl: String
        get() = StringUtils.firstNotEmpty(readString("_h", "https://panel.example/"), "https://panel.example/")

    /**
     * Host read from the disk cache under "_rch", or the fixed fallback host when nothing is
     * stored there.
     */
    val cachedHost: String
        get() = loadCachedHost().host

    /**
     * Empty entries are dropped, so with no stored hosts this list is empty.
     */
    val hostList: List<String>?
        get() = readString("_hl", "")
            ?.split(",")?.filter { it.isNotEmpty() }

    val geetestUrl: String
        get() = "$baseUrl/geetest/geetest.html"

    /**
     * The stored key is decrypted by readString; hasCrispKey reports whether the result is
     * non-empty.
     */
    val crispKey: String
        get() = readString("crispKey", "CRISP_WEBSITE_ID_PLACEHOLDER") ?: ""

    /**
     * Stored as JSON by setPaymentConfig and parsed back on every access.
     */
    val paymentConfig: Config.PaymentConfig?
        get() = JsonParser.parse(readString("pay_config"), Config.PaymentConfig::class.java)

    val email: String
        get() = readString("email", "") ?: ""

    val captchaRegister: Int
        get() = readInt("captcha_r", 1) ?: 1

    /**
     * Stored as one comma-joined string by setLoginlessLink; empty pieces are removed, so "a,,b"
     * gives [a, b].
     */
    val loginlessLinks: List<String>?
        get() = readString("loginlessLink")?.split(",")?.filter { it.isNotEmpty() }

    val telegramUrl: String
        get() = readString("tg", "https://chat.example/invite") ?: ""

    val captchaCheckin: Int
        get() = readInt("captcha_c", 1) ?: 1

    val captchaLogin: Int
        get() = readInt("captcha_l") ?: 1

    val codeRegister: Boolean
        get() {
            val default = AppFlags.CODE_REGISTER_DEFAULT
            return readBoolean("code_r", default) ?: default
        }

    /**
     * Any stored value other than 1, such as 0 or 2, disables check-in.
     */
    val checkinEnabled: Boolean
        get() = (readInt("checkin", 1) ?: 1) == 1

    /**
     * No separator is added, so "user/shop" follows baseUrl directly and relies on it ending in
     * "/", as the built-in default does.
     */
    val shopUrl: String
        get() = "${baseUrl}user/shop"

    val animator: List<Animator>?
        get() = JsonParser.parseList(animatorJson, Animator::class.java)

    /**
     * Both lists are downloaded in parallel, and each is emitted as a whole list of lines. A
     * failing source surfaces its error only after the other one has finished. The blocking reads
     * run on the io scheduler, and results arrive on the main thread.
     */
    val validProxyLists: Observable<List<String>>
        get() {
            return Observable.mergeDelayError(
                fetchProxyList("https://mirror.example/androidpackagenamelist/raw/master/proxy.txt"),
                fetchProxyList("https://raw.example/androidpackagenamelist/master/proxy.txt")
            ).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
        }

    val hasCrispKey: Boolean
        get() = crispKey.length > 0

    /**
     * True only when the loginless flag is positive and at least one link is stored; flag 1 with
     * an empty link string yields false.
     */
    val isLoginless: Boolean
        get() {
            val loginless: Int = readInt("loginless", 0) ?: 0
            return if (loginless > 0)
                !loginlessLinks.isNullOrEmpty()
            else false
        }

    /**
     * Uses the only saved host directly, otherwise probes the saved hosts and keeps the first reachable one.
     */
    fun selectHost(): Observable<String> {
        // Persists the chosen host as the new base URL and announces it under the "host_changed"
        // RxBus tag.
        val onHostChanged: (String) -> Unit = { host ->
            DebugLog.log("rcm h success")
            saveHost(host)
            RxBus.get()
                .post("host_changed", host)
        }
        // Exactly one stored host skips the ping. An empty or multi-entry list goes through
        // probing, where an empty list ends at the default panel host.
        if ((hostList?.size ?: 0) == 1) {
            return Observable.just<String>(hostList?.get(0)).doOnNext { host -> onHostChanged(host) }
        }
        return buildHostProbes(hostList)
    }

    val target: Int?
        get() = readInt("target")

    val hostSource: String?
        get() = readString("host_source")

    val animatorJson: String?
        get() = readString("_ani", "")

    val lineExcludeLoc: Boolean
        get() = readBoolean("line_exclude_loc", true) ?: true

    /**
     * A stored empty string is not null, so it passes the elvis; firstNotEmpty's second argument
     * then carries the built-in pattern.
     */
    val lineLocationRegex: String
        get() = StringUtils.firstNotEmpty(
            readString("line_loc_regex", "") ?: "(^[^#|\\s+]*)[#|\\s+]",
            "(^[^#|\\s+]*)[#|\\s+]"
        )

    fun buildUrl(path: String): String {
        val base = baseUrl
        val trimmed = if (base.endsWith("/")) base.substring(0, base.length - 1) else base
        return trimmed + (if (!path.startsWith("/")) "/$path" else path)
    }

    private fun readInt(path: String, default: Int? = 0) =
        cache.getInt(KeyCodec.encode(path))

    private fun readBoolean(path: String, default: Boolean?) =
        cache.getBoolean(KeyCodec.encode(path))

    /**
     * Keys are encoded and string values stored encrypted, so values must be written through
     * setString for this decrypt to match. The default is returned only when decrypt yields null.
     */
    private fun readString(path: String, default: String? = ""): String? =
        TextCipher.decrypt(cache.getString(KeyCodec.encode(path), null)) ?: default

    /**
     * Reads the whole URL synchronously, so it must run on a background scheduler, as
     * validProxyLists arranges.
     */
    private fun fetchProxyList(url: String) = Observable.create<List<String>> { l ->
        try {
            val text = String(URL(url).readBytes())
            l.onNext(text.lines())
            l.onCompleted()
        } catch (e: Exception) {
            l.onError(e)
        }
    }

    /**
     * Counts calls while a session is active. Each time the count reaches the preference's refresh
     * interval, it resets the count and starts a background host refresh. With an interval of 3,
     * the first two calls return false; the third stores 0, calls refreshConfig and returns true.
     */
    fun isQuotaExceeded(splashListener: SplashListener?): Boolean {
        if (SessionState.isActive()) {
            // A null stored count makes plus yield null, so the elvis starts counting at 1.
            setInt("_tot", readInt("_tot", 0)?.plus(1) ?: 1)
            val total: Int = readInt("_tot", 0) ?: 0
            if (total >= AppPreferences.getInstance().refreshInterval()) {
                setInt("_tot", 0)
                refreshConfig(splashListener = splashListener)
                return true
            }
        }
        return false
    }

    /**
     * Config comes from the host list gathered from the remote sources. An error there, or in
     * every host's config request, repeats the request against the built-in default hosts.
     */
    fun fetchConfig(): Observable<Config> =
        loadConfigFrom(loadHostsFromSources()).onErrorResumeNext { throwable -> fallbackConfig(throwable) }

    /**
     * Mirrors fetchConfig for the version endpoint. The scheduler operators come after the
     * fallback, so they also apply to the default-host attempt.
     */
    fun fetchVersion(): Observable<Version> =
        loadVersion(loadHostsFromSources())
            .onErrorResumeNext { throwable -> fallbackVersion(throwable) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())

    /**
     * Probes the saved hosts other than the current base URL, or all of them when force is true,
     * and saves the first reachable one. With hosts [a, b], base a and force false, only b is
     * pinged. If the filtered list is empty or nothing answers, the default panel host is saved.
     * The listener runs for the emitted host, and errors are only printed.
     */
    fun refreshConfig(force: Boolean = false, splashListener: SplashListener? = null) {
        Observable.from(hostList)
            .filter { urlSaved -> force || urlSaved != baseUrl }
            .toList()
            .flatMap { urls -> buildHostProbes(urls) }
            .subscribe(
                { splashListener?.call() },
                { e -> e.printStackTrace() }
            )
    }

    // region Config Loader
    private fun loadConfigFrom(host: Observable<List<HostEntity>>): Observable<Config> =
        host.exec({ entity -> buildConfigRequest(entity) }, { raw -> parseConfigText(raw) })

    /**
     * The throwable is not inspected; every failure leads to the same default-host attempt.
     */
    private fun fallbackConfig(throwable: Throwable) =
        loadConfigFrom(buildDefaultHosts())
    //endregion

    //region Config Builders
    private fun fetchHostsFromSource() = Observable.mergeDelayError(
        requestTextDirect(hostUrl1),
        requestTextDirect(hostUrl2),
        requestTextDirect(hostUrl3),
        requestTextDirect(hostUrl4),
        requestTextDirect(hostUrl5),
        requestTextDirect(hostUrl6),
        requestTextDirect(hostUrl7)
    )

    /**
     * The literal is split on commas, and each piece becomes one HostEntity; the single URL here
     * gives a one-element list.
     */
    private fun buildDefaultHosts(): Observable<List<HostEntity>> = Observable.just<List<HostEntity>>(
        List("https://hosts.example/raw/main/".split(",").size) {
            HostEntity("https://hosts.example/raw/main/".split(",")[it])
        })

    /**
     * Takes the first non-empty payload among the sources and stops listening to the rest. It then
     * parses that payload as a JSON host list, adds each test URL, and turns an empty list into an
     * error. A successful list is cached under "_rhl" and marks the config as initialized.
     */
    private fun loadHostsFromSources(): Observable<List<HostEntity>> =
        fetchHostsFromSource()
            .filter { text -> !text.isNullOrEmpty() }
            .take(1)
            .map { text -> parseHostList(text) }
            .map { hosts -> setTestHosts(hosts) }
            .flatMap { hosts -> requireHostList(hosts) }
            .doOnNext { hosts -> cacheHostList(hosts) }
            .doOnNext { hosts -> markInitialized(hosts) }
    //endregion

    private fun parseHostList(urls: String) =
        JsonParser.parseList(urls, HostEntity::class.java)

    private fun setTestHosts(hosts: List<HostEntity>): List<HostEntity> {
        for (entity in hosts) {
            entity.testHost = entity.host + if (entity.host.endsWith("/")) "client/test" else "/client/test"
        }
        return hosts
    }

    /**
     * A list that StringUtils.isEmpty judges empty becomes an error, which sends fetchConfig and
     * fetchVersion to their fallbacks.
     */
    private fun requireHostList(hostEntities: List<HostEntity>): Observable<List<HostEntity>> =
        if (!StringUtils.isEmpty(hostEntities)) Observable.just(hostEntities)
        else Observable.error(NullPointerException())

    private fun cacheHostList(hostEntities: List<HostEntity>) {
        setString("_rhl", JsonParser.toJson(hostEntities))
    }

    private fun markInitialized(hostEntities: List<HostEntity>) {
        setBoolean("_in", true)
    }

    /**
     * Appends the config endpoint with a single slash, whether or not the host ends in one.
     */
    private fun buildConfigRequest(entity: HostEntity): Observable<String> =
        requestTextViaClient(
            entity.host + if (entity.host.endsWith("/")) "client/api/v1/config" else "/client/api/v1/config"
        )

    /**
     * applyConfig runs as a side effect before the Config is passed on, so stored values are
     * already updated when a subscriber receives it.
     */
    private fun parseConfigText(raw: Observable<String>): Observable<Config> =
        raw.map { json -> parseConfigJson(json) }
            .map { config -> config.also { applyConfig(it) } }

    private fun parseConfigJson(json: String): Config =
        JsonParser.parse(json, Config::class.java)

    /**
     * Every field is written even when absent, so a null cfg stores nulls, plus false for the
     * flags, over the earlier values. Integer flags become true only when they equal 1.
     */
    private fun applyConfig(cfg: Config?) {
        setHostList(cfg?.hosts)
        ConnectSettings.setDomainRules(cfg?.hosts?.map {
            var host: String = it
                .replace("https://", "")
                .replace("http://", "")
            if (host.endsWith("/"))
                host = host.substring(0, host.length - 1)
            "domain:$host"
        }?.toTypedArray())
        ConnectSettings.setAclUrl(cfg?.aclUrl)
        setHostSource(cfg?.hostSource)
        setTarget(cfg?.target)
        setEmail(cfg?.email)
        setTg(cfg?.tg)
        setCrispKey(cfg?.crisp)
        setCodeRegister(cfg != null && cfg.codeRegister == 1)
        setCodeLogin(cfg != null && cfg.codeLogin == 1)
        setCaptchaRegister(cfg?.captchaRegister)
        setCaptchaLogin(cfg?.captchaLogin)
        setCaptchaCheckin(cfg?.captchaCheckin)
        setNotice(cfg?.notice)
        setCheckin(cfg?.checkin)
        setLineLocRegex(cfg?.lineLocationRegex)
        setLineExcludeLoc(cfg != null && cfg.lineExcludeLoc == 1)
        setLoginless(cfg?.loginless)
        setLoginlessLink(cfg?.loginlessLink)
        setPaymentConfig(cfg?.paymentConfig)
        setMalioPlans(cfg?.malioPlans)
        setAnimator(cfg?.animator)
    }

    /**
     * Uses the app's configured client with HostInterceptor. A 200 response with a non-empty body
     * emits that body once and completes. Any other status, or an empty body, closes the response
     * and signals NullPointerException. Exceptions while reading are passed on as they are.
     */
    private fun requestTextViaClient(url: String) = Observable.create<String> { l ->
        HttpClientFactory.newBuilder()
            .addInterceptor(HostInterceptor.create())
            .build()
            .newCall(
                Request.Builder()
                    .url(url)
                    .get()
                    .build()
            ).enqueue(object : Callback {
                override fun onFailure(call: Call, error: IOException) {
                    l.onError(error)
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        if (response.code() == 200) {
                            val text: String? = response.body().string()
                            if (!text.isNullOrEmpty()) {
                                l.onNext(text)
                                l.onCompleted()
                                return
                            }
                        }
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                        l.onError(exception)
                        return
                    }
                    response.close()
                    l.onError(NullPointerException())
                }
            })
    }

    /**
     * Same contract as requestTextViaClient, but on a plain OkHttp client, and the body goes
     * through PayloadDecoder.decode before it is emitted.
     */
    private fun requestTextDirect(url: String) = Observable.create<String> { l ->
        OkHttpClient.Builder()
            .build()
            .newCall(
                Request.Builder()
                    .url(url)
                    .get()
                    .build()
            )
            .enqueue(object : Callback {
                override fun onFailure(call: Call, error: IOException) {
                    l.onError(error)
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        if (response.code() == 200) {
                            val text: String? = response.body().string()
                            if (!text.isNullOrEmpty()) {
                                l.onNext(PayloadDecoder.decode(text))
                                l.onCompleted()
                                return
                            }
                        }
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                        l.onError(exception)
                        return
                    }
                    response.close()
                    l.onError(NullPointerException())
                }
            })
    }

    /**
     * A failed ping becomes a delay of -1 instead of an error, so one bad host cannot end the
     * probe stream.
     */
    private fun probeHost(host: String): Observable<HostEntity> =
        HostProber.ping(host, 1)
            .onErrorReturn { -1L }
            .map { delay -> createHostEntity(host, delay) }

    /**
     * Delay -1 marks an unreachable host; buildHostProbes keeps only entities whose delay is zero
     * or more.
     */
    private fun createHostEntity(host: String, delay: Long): HostEntity {
        val entity = HostEntity()
        entity.delay = delay
        entity.host = host
        DebugLog.log("ch $host $delay")
        return entity
    }

    /**
     * Turns each emitted host list into one request per host and hands them to firstResponse, so
     * whichever host answers first supplies the text given to executor.
     */
    private fun <T> Observable<List<HostEntity>>.exec(
        mapper: (entity: HostEntity) -> Observable<String>,
        executor: (raw: Observable<String>) -> Observable<T>
    ): Observable<T> =
        flatMap { hosts ->
            val requests = MutableList(hosts.size) { mapper(hosts[it]) }
            executor(firstResponse(requests))
        }

    /**
     * Emits the first non-empty response of the requests; after 15 seconds a timeout marker ends the wait with an error.
     */
    private fun firstResponse(requests: MutableList<Observable<String>>): Observable<String> {
        // The marker is compared by reference below, so a response body that reads "null" is a
        // different String instance and counts as a real answer.
        val timeoutMarker = "null"
        // A failed request ends the wait only once every request has failed. The timer makes sure
        // the wait ends after 15 s even if every request stays silent. Its marker is turned into an
        // error below, which sends fetchConfig and fetchVersion to their fallback hosts.
        return Observable.mergeDelayError(Observable.from(requests))
            .mergeWith(Observable.timer(15000L, TimeUnit.MILLISECONDS).map { timeoutMarker })
            .first { response ->
                if (TextUtils.isEmpty(response)) false
                else if (response === timeoutMarker) true
                else true
            }
            .flatMap { response ->
                if (response === timeoutMarker) Observable.error(NullPointerException())
                else Observable.just(response)
            }
    }

    /**
     * Pings the hosts in parallel and keeps the first reachable one.
     */
    private fun buildHostProbes(urls: List<String>?): Observable<String> {
        // Same side effects as in selectHost: the host is saved as the base URL and posted on
        // "host_changed".
        val onHostChanged: (String) -> Unit = { host ->
            DebugLog.log("rcm h success")
            saveHost(host)
            RxBus.get()
                .post("host_changed", host)
        }
        // Pings run concurrently through flatMap, so the first host to answer wins rather than the
        // first in list order. With [a, b], where a fails and b answers, b is saved. If every host
        // fails or the list is empty, the default panel host is saved instead.
        return Observable.from(urls)
            .flatMap { url -> probeHost(url) }
            .filter { entity -> entity.delay >= 0L }
            .take(1)
            .map { entity -> entity.host }
            .switchIfEmpty(Observable.just("https://panel.example/"))
            .doOnNext { host -> onHostChanged(host) }
    }

    /**
     * Reads the "_rch" entry through a DiskCache bound to the application context.
     */
    private fun loadCachedHost(): HostEntity =
        DiskCache(AppHolder.getInstance().getContext()).read("_rch", HostEntity::class.java) ?: defaultCachedHost()

    private fun defaultCachedHost() = HostEntity("https://fallback.example/")

    /**
     * Created on first use and reused afterwards; every reader and setter in this object goes
     * through it.
     */
    private val cache: KeyValueStore
        get() {
            if (configCache == null) {
                configCache = KeyValueStore("_remote_config")
            }
            return configCache!!
        }

    // region Setters
    private fun setInt(key: String, value: Int?) {
        cache.putInt(KeyCodec.encode(key), value)
    }

    /**
     * The value is encrypted before it is stored, matching the decrypt in readString.
     */
    private fun setString(key: String, value: String?) {
        cache.putString(KeyCodec.encode(key), TextCipher.encrypt(value))
    }

    private fun setBoolean(key: String, value: Boolean?) {
        cache.putBoolean(KeyCodec.encode(key), value)
    }

    /**
     * Becomes the value read by baseUrl, and so the base of every URL built from it.
     */
    private fun saveHost(host: String) {
        setString("_h", host)
    }

    private fun setCodeLogin(value: Boolean?) {
        setBoolean("code_l", value)
    }

    private fun setCodeRegister(value: Boolean?) {
        setBoolean("code_r", value)
    }

    /**
     * Stored comma-joined so that hostList can split it back; a null list stores null.
     */
    private fun setHostList(urls: List<String>?) {
        setString("_hl", urls?.joinToString(","))
    }

    private fun setMalioPlans(value: Int?) {
        setInt("malio_plans", value)
    }

    private fun setTg(value: String?) {
        setString("tg", value)
    }

    private fun setCrispKey(key: String?) {
        setString("crispKey", key)
    }

    private fun setCaptchaLogin(value: Int?) {
        setInt("captcha_l", value)
    }

    private fun setCaptchaRegister(value: Int?) {
        setInt("captcha_r", value)
    }

    private fun setCaptchaCheckin(captchaCheckin: Int?) {
        setInt("captcha_c", captchaCheckin)
    }

    private fun setCheckin(checkin: Int?) {
        setInt("checkin", checkin)
    }

    private fun setAnimator(animator: String?) {
        setString("_ani", animator)
    }

    private fun setNotice(notice: Int?) {
        setInt("notice", notice)
    }

    private fun setLineLocRegex(value: String?) {
        setString("line_loc_regex", value)
    }

    private fun setLoginless(value: Int?) {
        setInt("loginless", value)
    }

    private fun setEmail(value: String?) {
        setString("email", value)
    }

    private fun setLoginlessLink(value: String?) {
        setString("loginlessLink", value)
    }

    private fun setLineExcludeLoc(value: Boolean) {
        setBoolean("line_exclude_loc", value)
    }

    /**
     * Serialized to JSON for storage; paymentConfig parses it back.
     */
    private fun setPaymentConfig(value: Config.PaymentConfig?) {
        setString("pay_config", JsonParser.toJson(value))
    }

    private fun setTarget(value: Int?) {
        setInt("target", value)
    }

    private fun setHostSource(value: String?) {
        setString("host_source", value)
    }
    //endregion

    //region Version Callback
    private fun fetchVersionText(entity: HostEntity): Observable<String> =
        requestTextViaClient(
            entity.host + if (entity.host.endsWith("/")) "client/api/v1/version" else "/client/api/v1/version"
        )

    /**
     * Same host fan-out as loadConfigFrom, but against the version endpoint.
     */
    private fun loadVersion(host: Observable<List<HostEntity>>): Observable<Version> =
        host.exec({ entity -> fetchVersionText(entity) }, { raw -> decodeVersion(raw) })

    private fun decodeVersion(rawVersion: Observable<String>): Observable<Version> =
        rawVersion
            .map { json -> parseVersionJson(json) }
            .map { version -> version.also { saveVersion(it) } }

    private fun parseVersionJson(versionJson: String): Version =
        JsonParser.parse(versionJson, Version::class.java)

    /**
     * The parsed version is handed to NotificationStore before it reaches subscribers.
     */
    private fun saveVersion(version: Version) {
        NotificationStore.get().updateVersion(version)
    }

    /**
     * Ignores the throwable and retries against the built-in default hosts.
     */
    private fun fallbackVersion(throwable: Throwable) =
        loadVersion(buildDefaultHosts())
    //endregion
}
