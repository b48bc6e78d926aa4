package com.lorretia.model2

class WeeklyReward() : Modifier()
