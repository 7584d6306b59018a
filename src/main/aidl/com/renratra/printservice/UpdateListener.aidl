package com.renratra.printservice;

interface UpdateListener {
	void update(boolean state, int process);
}
