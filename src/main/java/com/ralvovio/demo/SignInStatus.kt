/*
 * Sign-in states passed to onSignStatusChanged handlers: a guest or a signed-in user.
 */
package com.ralvovio.demo

enum class SignInStatus { Guest, User }
