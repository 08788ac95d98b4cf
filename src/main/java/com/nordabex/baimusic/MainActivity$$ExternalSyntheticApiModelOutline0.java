package com.nordabex.baimusic;
