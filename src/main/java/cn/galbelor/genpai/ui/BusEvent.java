package cn.galbelor.genpai.ui;

// Event type of the base classes' empty subscriber methods
public class BusEvent {

}
