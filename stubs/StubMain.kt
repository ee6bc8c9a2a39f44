// Stand-in launcher: starts the account service stand-in (AccountStub, on 127.0.0.1:47180, which
// BuildConfig.ACCOUNT_URL points at, or on the port given as the first argument) and the
// instance stand-in (InstanceStub, HTTPS and plain HTTP on free ports), makes this JVM trust the
// instance's self-signed certificate, prints the addresses and blocks until killed.
package com.valrifen.jim.lunes.stubs

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 47180
    StubTls.trustInThisJvm()
    val instance = InstanceStub().apply { log = true }.start()
    val account = AccountStub(port, instance).apply { log = true }.start()
    println("Lunes stand-ins are running (state is in memory and is lost when this stops).")
    println("  account service : ${account.url}")
    println("  instance (HTTPS): ${instance.httpsUrl}")
    println("  instance (LAN)  : ${instance.httpUrl}")
    println("  TLS keystore    : ${StubTls.keystore.absolutePath} (PKCS12, self-signed for 127.0.0.1)")
    println("Register an account at the account service; it hands out instance addresses and tickets.")
    println("Requests are logged to stderr. Stop with Ctrl-C.")
    Runtime.getRuntime().addShutdownHook(Thread {
        account.stop()
        instance.stop()
    })
    Thread.currentThread().join()
}
