package com.lorretia.model2

class LevelReward() : Modifier()
