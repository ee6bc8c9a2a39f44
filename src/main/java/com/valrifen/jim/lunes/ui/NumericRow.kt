package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A title with a value and two buttons that step the value within a range.

@Composable internal fun NumericRow(title:String,value:Int,min:Int=0,max:Int=100,step:Int=1,change:(Int)->Unit){Row(Modifier.fillMaxWidth().heightIn(min=Token.row).padding(16.dp),verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(12.dp)){Text(title,Modifier.weight(1f),fontSize=17.sp);PressButton({change((value-step).coerceAtLeast(min))},Modifier.size(32.dp)){Text("-")};Text(value.toString(),fontSize=15.sp);PressButton({change((value+step).coerceAtMost(max))},Modifier.size(32.dp)){Text("+")}}}
