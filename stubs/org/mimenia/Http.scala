// Stand-in for the org.mimenia HTTP model, which no registry serves: only the members that the
// middlewares call, with a String method and URI and an Int status code.
package org.mimenia

import fs2.Stream

final case class Headers(headers: List[(String, String)]) {
  def isEmpty: Boolean = headers.isEmpty

  def ++(other: Headers): Headers = Headers(headers ++ other.headers)
}

object Headers {
  val empty: Headers = Headers(Nil)
}

/** A request without its body. */
final case class RequestPrelude(method: String, uri: String, headers: Headers)

/** A response without its body. */
final case class ResponsePrelude(status: Int, headers: Headers)

final case class Request[F[_]](
    method: String,
    uri: String,
    headers: Headers = Headers.empty,
    body: Stream[F, Byte] = Stream.empty,
) {
  def requestPrelude: RequestPrelude = RequestPrelude(method, uri, headers)

  def withHeaders(headers: Headers): Request[F] = copy(headers = headers)

  def withBodyStream(body: Stream[F, Byte]): Request[F] = copy(body = body)
}

final case class Response[F[_]](
    status: Int,
    headers: Headers = Headers.empty,
    body: Stream[F, Byte] = Stream.empty,
) {
  def responsePrelude: ResponsePrelude = ResponsePrelude(status, headers)

  def withHeaders(headers: Headers): Response[F] = copy(headers = headers)

  def withBodyStream(body: Stream[F, Byte]): Response[F] = copy(body = body)
}

/** A server application: answers each request with a response. */
final case class HttpApp[F[_]](run: Request[F] => F[Response[F]]) {
  def apply(request: Request[F]): F[Response[F]] = run(request)
}
