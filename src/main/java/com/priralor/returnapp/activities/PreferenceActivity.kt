package com.priralor.returnapp.activities
