package org.mimenia.otel4s.middleware.trace

import org.mimenia.Request
import org.mimenia.RequestPrelude
import org.mimenia.Response
import org.mimenia.ResponsePrelude
import org.typelevel.otel4s.Attribute
import org.typelevel.otel4s.Attributes

/** Gives the name and attributes of the span of an exchange. */
trait SpanDataProvider {

  /** Data worked out once from the request, for the span name and the request attributes. */
  type Shared

  def processSharedData[F[_]](request: Request[F]): Shared

  def spanName[F[_]](request: Request[F], shared: Shared): String

  def requestAttributes[F[_]](request: Request[F], shared: Shared): Attributes

  def responseAttributes[F[_]](response: Response[F]): Attributes

  /** Attributes of a response that the error classifier marks as an error. */
  def errorAttributes(request: RequestPrelude, response: ResponsePrelude): Attributes

  def exceptionAttributes(cause: Throwable): Attributes
}

object SpanDataProvider {

  /** Names the span after the request method, with the method, URL and status attributes. */
  val default: SpanDataProvider = new SpanDataProvider {
    type Shared = Unit

    def processSharedData[F[_]](request: Request[F]): Unit = ()

    def spanName[F[_]](request: Request[F], shared: Unit): String = request.method

    def requestAttributes[F[_]](request: Request[F], shared: Unit): Attributes =
      Attributes(Attribute("http.request.method", request.method), Attribute("url.full", request.uri))

    def responseAttributes[F[_]](response: Response[F]): Attributes =
      Attributes(Attribute("http.response.status_code", response.status.toLong))

    def errorAttributes(request: RequestPrelude, response: ResponsePrelude): Attributes =
      Attributes(Attribute("error.type", response.status.toString))

    def exceptionAttributes(cause: Throwable): Attributes =
      Attributes(Attribute("error.type", cause.getClass.getName))
  }
}
