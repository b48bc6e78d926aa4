package com.lorretia.model2

class ShopReward() : Modifier()
