// Stand-in for Expo's UseCSSProps (host code): the CSS style props are applied by React Native's
// renderer, which is not rebuilt, so this adds no prop.
package expo.modules.kotlin.views.decorators

import expo.modules.kotlin.modules.ViewDefinitionBuilder

fun ViewDefinitionBuilder<*>.UseCSSProps() = Unit
