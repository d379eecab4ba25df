package com.zendarel.sharkbrowser.ext

import java.text.DecimalFormat

fun Float.formatOneDecimal(): String {
    // At least one integer digit is kept: 3.14159f gives "3.1", 0.5f gives "0.5".
    return DecimalFormat("##0.0").format(this)
}

fun Float.formatTwoDecimals(): String {
    return DecimalFormat("##0.00").format(this)
}

/**
 * chunk must be above 0. Size 7 with chunk 3 gives [0,3), [3,6), [6,7).
 */
fun <T> List<T>.split(chunk: Int) : MutableList<List<T>>{
    val list = mutableListOf<List<T>>()
    repeat(this.size/chunk){
        list.add(this.subList(it*chunk, ((it+1)*chunk)))
    }
    if (this.size % chunk >0){
        list.add(this.subList(this.size - (this.size % chunk) ,this.size))
    }
    return list
}

/**
 * Same elements in the same order, e.g. two entries of the same PIN digits.
 */
fun <T> List<T>.isSameContent(other: List<T>): Boolean = this == other

/**
 * Int 类型 十进制 转 二进制
 */
fun Int.toBinaryString() : String{
    val arr = StringBuilder()
    var num:Int = this

    // Zero and negative numbers give an empty string.
    while (num>0){
        arr.append(num%2)
        num/=2
    }
    return arr.reverse().toString()
}
