/*
 * Shows the reward check label in Neon, switching to a checking message while statusRefreshing is
 * true.
 */
package com.normevan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.RewardsCheckLabel(statusRefreshing:MutableState<Boolean>){Text(if(statusRefreshing.value)"Checking rewards..."else"Check reward availability",color=Neon)}
