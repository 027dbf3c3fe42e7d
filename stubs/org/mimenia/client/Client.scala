// Stand-in for the org.mimenia HTTP client, which no registry serves: a request is run into a
// response that is held until the resource is released.
package org.mimenia.client

import cats.effect.Resource
import org.mimenia.Request
import org.mimenia.Response

final case class Client[F[_]](run: Request[F] => Resource[F, Response[F]])
