// Stand-in for the cloud config server.
package configserver

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

fun startServer(port: Int, folder: File, log: (String) -> Unit = ::println) = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
  createContext("/") {
    log(it.requestBody.readAllBytes().decodeToString())
    val file = File(folder, "${it.requestURI.path}.json")
    val answer = if (file.isFile) file.readBytes() else byteArrayOf()
    it.sendResponseHeaders(if (answer.isEmpty()) 404 else 200, answer.size.toLong())
    it.responseBody.use { out -> out.write(answer) }
  }
  start()
}

fun main(args: Array<String>) {
  startServer(args[0].toInt(), File(args[1]))
}
