/*
 * Mixes ServerEndpointSyntax into the syntax package object, so importing syntax._ brings its
 * members into scope.
 */
package io.galbevia.trace4cats.sttp.tapir

package object syntax extends ServerEndpointSyntax
