package com.priralor.returnapp.helper

/**
 * Declares no members and holds no state or behaviour.
 */
class Extensions
