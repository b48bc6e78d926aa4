package com.lorretia.model2

class EventReward() : Modifier()
