/*
 * Checks NumberToChinese.conversion on edge cases: empty input, zero, amounts below one, runs of
 * zeros, empty ten-thousand groups and fractional digits.
 */
package com.lorrilio.framework.boot.utils.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * 数字转中文大写
 */
class NumberToChineseTest {

    @Test
    void emptyInputGivesEmptyText() {
        assertEquals("", NumberToChinese.conversion(null));
        assertEquals("", NumberToChinese.conversion(""));
    }

    @Test
    void zeroGivesZeroYuan() {
        assertEquals("零元", NumberToChinese.conversion("0"));
    }

    @Test
    void amountBelowOneReadsLingYuan() {
        // Below one yuan the integer part still reads 零元 before the jiao and fen.
        assertEquals("零元伍角捌分", NumberToChinese.conversion("0.58"));
    }

    @Test
    void zeroRunCollapsesToOneLing() {
        // The three zeros between the digits of 10001 produce a single 零.
        assertEquals("壹万零壹元整", NumberToChinese.conversion("10001"));
    }

    @Test
    void allZeroGroupAddsNoWan() {
        // The all-zero ten-thousand group of 100000000 adds no 万.
        assertEquals("壹亿元整", NumberToChinese.conversion("100000000"));
    }

    @Test
    void decimalsGiveJiaoFenHaoLi() {
        assertEquals("壹仟零壹元壹角贰分贰毫叁厘", NumberToChinese.conversion("1001.1223"));
    }

    @Test
    void zeroDecimalsAreDroppedWithoutZheng() {
        // A decimal point followed only by zero digits yields no 整, unlike the integer input
        // 10001.
        assertEquals("壹元", NumberToChinese.conversion("1.00"));
    }
}
