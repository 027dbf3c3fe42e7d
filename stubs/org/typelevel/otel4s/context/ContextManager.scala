// Stand-in for org.typelevel.otel4s.context.ContextManager, which otel4s 0.16.0 lacks. It is
// built over the cats.mtl.Local that carries the context, such as OtelJava#localContext.
package org.typelevel.otel4s.context

import cats.mtl.Local
import cats.~>

trait ContextManager[F[_]] {

  /** Captures the current context when it runs; the returned function runs an effect in it. */
  def captureScope: F[F ~> F]
}

object ContextManager {
  def apply[F[_]](implicit manager: ContextManager[F]): ContextManager[F] = manager

  def fromLocal[F[_], C](local: Local[F, C]): ContextManager[F] =
    new ContextManager[F] {
      def captureScope: F[F ~> F] =
        local.reader { context =>
          new (F ~> F) {
            def apply[A](fa: F[A]): F[A] = local.scope(fa)(context)
          }
        }
    }
}
