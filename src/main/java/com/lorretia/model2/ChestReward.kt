package com.lorretia.model2

class ChestReward() : Modifier()
