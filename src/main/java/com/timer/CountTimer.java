package com.timer;

/**
 * The timer type of AddNewActivity's countTimer field, which nothing sets or calls yet.
 */
public class CountTimer {
}
